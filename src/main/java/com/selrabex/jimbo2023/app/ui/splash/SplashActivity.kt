package com.selrabex.jimbo2023.app.ui.splash

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.home.MainActivity

/**
 * The launcher screen. App watches its start and loads the app-open ad or sets up the ad SDKs;
 * this screen listens to "perform_action": "open-app-loaded" shows the ad (on the first launch the
 * app shows none and the screen goes on at once), "admob-init" and the ad's dismissal go on to
 * MainActivity. Handing over to MainActivity ends the first launch.
 */
class SplashActivity : AppCompatActivity() {

    private val dismissCallback = object : App.DismissCallback {
        override fun onDismiss() {
            goToMain()
        }
    }

    private val actionReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getStringExtra("action")) {
                "open-app-loaded" -> if (AppPreferences.isFirstTimeLaunch) goToMain()
                    else (application as App).showAdIfAvailable(this@SplashActivity, dismissCallback)
                "admob-init" -> goToMain()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app sends these broadcasts to itself.
        ContextCompat.registerReceiver(
            this,
            actionReceiver,
            IntentFilter("perform_action"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        unregisterReceiver(actionReceiver)
        super.onDestroy()
    }

    private fun goToMain() {
        startActivity(Intent(this, MainActivity::class.java))
        AppPreferences.resetIsFirstTimeLaunch()
        finish()
    }
}
