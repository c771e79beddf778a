package com.selrabex.jimbo2023.app

import android.os.Bundle
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.FullScreenContentCallback
import core.AnalyticsLogger

/**
 * Full-screen content callback for app open ads; logs analytics events and notifies the dismiss callback.
 */
class AppOpenFullScreenCallback internal constructor(
    private val appOpenAdManager: App.AppOpenAdManager?,
    private val dismissCallback: App.DismissCallback
) : FullScreenContentCallback() {

    override fun onAdDismissedFullScreenContent() {
        // Called when fullscreen content is dismissed.
        // Set the reference to null so isAdAvailable() returns false.

        appOpenAdManager!!.setAppOpenAd(null)
        appOpenAdManager.clearShowing()
        val params = Bundle().apply {
            putString("label", "AppOpen")
            putString("detail", "")
        }
        AnalyticsLogger.logEvent(params, "AppOpenAdDismissedFullScreenContent54.1")
        dismissCallback.onDismiss()

    }

    /**
     * A show failure is handled exactly like a dismissal, so the caller's flow still continues
     * through onDismiss.
     */
    override fun onAdFailedToShowFullScreenContent(adError: AdError) {
        // Called when fullscreen content failed to show.
        // Set the reference to null so isAdAvailable() returns false.

        appOpenAdManager!!.setAppOpenAd(null)
        appOpenAdManager.clearShowing()
        val params = Bundle().apply {
            putString("label", "AppOpen")
            putString("detail", "")
        }
        AnalyticsLogger.logEvent(params, "AppOpenAdFailedToShowFullScreenContent54.1")
        dismissCallback.onDismiss()

    }

    /**
     * This only logs; isShowingAd was already set before show() was called.
     */
    override fun onAdShowedFullScreenContent() {
        // Called when fullscreen content is shown.

        val params = Bundle().apply {
            putString("label", "AppOpen")
            putString("detail", "")
        }
        AnalyticsLogger.logEvent(params, "AppOpenAdShowedFullScreenContent54.1")
    }

    override fun onAdClicked() {
        val params = Bundle().apply {
            putString("label", "AppOpen")
            putString("detail", "")
        }
        AnalyticsLogger.logEvent(params, "AppOpenAdClicked54.1")
    }

    override fun onAdImpression() {
        val params = Bundle().apply {
            putString("label", "AppOpen")
            putString("detail", "")
        }
        AnalyticsLogger.logEvent(params, "AppOpenAdImpression54.1")


    }
}
