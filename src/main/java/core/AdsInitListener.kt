package core

import android.content.Context
import android.content.Intent
import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * When Mobile Ads initialisation completes, sends the "perform_action" broadcast with action
 * "admob-init", so the splash screen goes on.
 */
class AdsInitListener(private val context: Context) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        val intent = Intent("perform_action")
        intent.putExtra("action", "admob-init")
        context.sendBroadcast(intent)
    }
}
