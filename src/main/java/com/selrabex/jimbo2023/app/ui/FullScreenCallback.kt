package com.selrabex.jimbo2023.app.ui

import android.content.Intent
import android.os.Bundle
import android.util.Log
import app.prefs.AppPreferences
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import core.AnalyticsLogger

/**
 * Full-screen content callback for the connect interstitial. Dismissal, or a failure to show,
 * completes what the no-ad branch of the path that showed the ad would have done.
 */
class FullScreenCallback(private val activity: ConnectingActivity) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        log("IntConAdDismissedFullScreenContent54.1")
        complete()
    }

    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        log("IntConAdFailedToShowFullScreenContent54.1")
        complete()
    }

    override fun onAdShowedFullScreenContent() {
        log("IntConAdShowedFullScreenContent54.1")
    }

    override fun onAdClicked() {
        log("IntConAdClicked54.1")
    }

    override fun onAdImpression() {
        log("IntConAdImpression54.1")
    }

    /**
     * After an offline cancel the tunnel is stopped; otherwise the connection completes in the
     * current mode. The path without the tunnel called finishWithCounter before it showed the ad,
     * so only the other paths count here.
     */
    private fun complete() {
        if (activity.isCancelled()) {
            activity.sendBroadcast(Intent("nitrotechvpnchangeUiStateToConnectedBroadCastIntentFilter"))
            activity.sendBroadcast(Intent("nitrotechvpnStopV2rayServiceAndDisconnectIntentFilter"))
        } else {
            activity.markConnected()
            if (AppPreferences.loadAdsByVpn) {
                activity.sendBroadcast(Intent("nitrotechvpnchangeUiStateToConnectedBroadCastIntentFilter"))
            } else {
                activity.sendBroadcast(Intent("nitrotechvpnconnectV2rayBroadCastIntentFilter"))
                return
            }
        }
        activity.finishWithCounter()
    }

    private fun log(name: String) {
        Log.d(ConnectingActivity.getTag(activity), name)
        val params = Bundle().apply {
            putString("label", "Interstitial")
            putString("detail", "")
        }
        AnalyticsLogger.logEvent(params, name)
    }
}
