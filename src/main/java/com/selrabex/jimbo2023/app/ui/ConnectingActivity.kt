/*
 * Runs the screen shown while a connection is being checked. It decides from a latency value and
 * the current network state whether to show a connected state, an interstitial ad or a
 * cannot-connect screen. onCreate builds the UI and registers msgReceiver. Depending on
 * AppPreferences.loadAdsByVpn, it then either loads the connect interstitial at once or restarts
 * through AppRestarter and waits for a latency value that arrives as a broadcast with key 61. That
 * value leads to up to four restarts, to showCannotConnect, or to a delayed checkConnectionState
 * that loads the ad or settles through handleConnectionResult. The companion helpers take the
 * activity as a parameter and change its private flags, which together gate the buttons, the exit
 * dialog, the delayed checkAndReconnect and the disconnect in onPause.
 */
package com.selrabex.jimbo2023.app.ui

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import core.AnalyticsLogger
import com.applovin.mediation.AppLovinExtras
import com.applovin.mediation.ApplovinAdapter
import com.applovin.sdk.AppLovinPrivacySettings
import com.best.fast.nitrotech.R
import com.fyber.inneractive.sdk.external.InneractiveAdManager
import com.google.ads.mediation.fyber.FyberMediationAdapter
import com.google.ads.mediation.inmobi.InMobiAdapter
import com.google.ads.mediation.inmobi.InMobiConsent
import com.google.ads.mediation.line.LineExtras
import com.google.ads.mediation.line.LineMediationAdapter
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.admanager.AdManagerAdRequest
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.firebase.analytics.FirebaseAnalytics
import com.inmobi.sdk.InMobiSdk
import com.ironsource.mediationsdk.IronSource
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.my.target.common.MyTargetPrivacy
import com.unity3d.ads.metadata.MetaData
import com.vungle.ads.VunglePrivacySettings
import com.vungle.mediation.VungleInterstitialAdapter
import consent.ConsentStore
import dagger.hilt.android.AndroidEntryPoint
import databinding.ActivityConnectingBinding
import databinding.DialogExitBinding
import logging.ErrorLogger
import app.prefs.AppPreferences
import privacy.CcpaConsent
import privacy.GdprConsent
import util.AppRestarter

import org.json.JSONException
import org.json.JSONObject

import java.util.Locale

/**
 * Hilt entry point. The class also implements OnUserEarnedRewardListener, but its reward callback
 * at the end is empty.
 */
@AndroidEntryPoint
class ConnectingActivity : AppCompatActivity(), OnUserEarnedRewardListener {

    /**
     * Null before onCreate inflates the layout and again after onDestroy. Every binding!! throws
     * in those windows, which is why checkConnectionState tests destroyed first.
     */
    private var binding: ActivityConnectingBinding? = null

    private val logTag: String = "ConnectingActivity"
    /**
     * Set only by showConnectedState. Once true, showExitDialog takes its connected branch and
     * checkAndReconnect stops acting.
     */
    private var connectedUiShown: Boolean = false
    /**
     * Assigned only by showCannotConnect and by the successful key-61 branch of msgReceiver.
     * showConnectedState checks isInitialized before reading it, because the ad can load before
     * any measurement arrives.
     */
    lateinit var connectionText: String
    /**
     * Set by showCannotConnect. While true, handleConnectionResult and checkAndReconnect cannot
     * report success, and the action button opens ServerActivity instead of connecting.
     */
    private var connectionFailed: Boolean = false

    /**
     * Last value in milliseconds parsed from a key-61 broadcast. The code treats -1 and 0 as a
     * failed measurement. It starts at 0 until the first broadcast arrives.
     */
    var latency: Long = 0L

    /**
     * Set true only by showExitDialog's connected branch and reset by onConnectClicked. onPause
     * skips its disconnect while it is true.
     */
    private var cancelled: Boolean = false

    companion object {
        /**
         * Runs 2 s after a successful measurement. The destroyed check matters because the posted
         * runnable can fire after onDestroy has nulled binding.
         */
        @JvmStatic
        fun checkConnectionState(activity: ConnectingActivity) {
            try {
                if (!activity.destroyed) {
                    activity.binding!!.progressBar.visibility = View.GONE
                    // A network counts as usable when the active network has a cellular, Wi-Fi or
                    // VPN transport. If getNetworkCapabilities returns null, the !! throws inside
                    // the try and the result is false. The same check is repeated in
                    // onConnectClicked, onCancelConnectingOffline, onCreate and
                    // showConnectedState.
                    val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val nw = cm.activeNetwork
                    val isConnected = nw != null && try {
                        val actNw = cm.getNetworkCapabilities(nw)!!
                        actNw.hasTransport(
                            NetworkCapabilities.TRANSPORT_CELLULAR
                        ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                            NetworkCapabilities.TRANSPORT_VPN
                        )
                    } catch (e: Exception) {
                        false
                    }
                    // With no usable network, or with connectionStatus already true, nothing
                    // further happens here and the screen stays as it is with the progress bar
                    // hidden.
                    if (isConnected && !AppPreferences.connectionStatus) {
                        // With an ad unit configured, the outcome waits for the load callback:
                        // onAdLoaded leads to showConnectedState, and a failure leads to
                        // handleConnectionResult. Without one, the result is settled at once from
                        // latency.
                        if (AppPreferences.intConActive && AppPreferences.interstitialConnectAdUnit != null) {
                            activity.loadInterstitialConnectByVpn()
                        } else {
                            activity.handleConnectionResult()
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        @JvmStatic
        fun startVpnService(activity: ConnectingActivity) {
            // This is the same restart onCreate uses when loadAdsByVpn is set. msgReceiver calls
            // it for retries and counts each one in retryCount after the call.
            AppRestarter.restart(activity, 6)
        }
        @JvmStatic
        fun showExitDialog(activity: ConnectingActivity) {
            // Before the connected UI appears, confirming cancels: the service-stop broadcast is
            // sent and the activity finishes.
            if (!activity.connectedUiShown) {
                try {
                    val dialog = Dialog(activity)
                    dialog.window?.setDimAmount(0.4f)
                    dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    val localBinding = DialogExitBinding.inflate(dialog.layoutInflater).apply {
                        titleText.text = activity.getString(R.string.txt_exit_dialog_connecting)
                        dismissButton.setOnClickListener {
                            dialog.dismiss()
                        }
                        confirmButton.setOnClickListener {
                            onCancelConnectingClicked(dialog, activity)
                        }
                    }
                    val displayMetrics = activity.resources.displayMetrics
                    // The dialog takes 90 % of the screen width, for example 1080 px wide gives
                    // 972 px. That width is applied to dialogContent's layout params once the
                    // content view is set.
                    val width = (displayMetrics.widthPixels * 0.90).toInt()
                    dialog.setContentView(localBinding.root)
                    val params = localBinding.dialogContent.layoutParams
                    params.width = width
                    localBinding.dialogContent.layoutParams = params
                    dialog.setCancelable(true)
                    dialog.show()
                } catch (e: Exception) {
                    ErrorLogger.log(activity.logTag, "showExitDialog", "", e)
                }
            } else {
                // The flags are set before any dialog shows, so a later onPause, for example while
                // an interstitial covers the screen, does not send the disconnect broadcast.
                activity.isConnected = false
                activity.cancelled = true
                if (AppPreferences.loadAdsByVpn) {
                    try {
                        val dialog = Dialog(activity)
                        dialog.window?.setDimAmount(0.4f)
                        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                        val localBinding = DialogExitBinding.inflate(dialog.layoutInflater).apply {
                            titleText.text = activity.getString(R.string.txt_exit_dialog_connecting)
                            dismissButton.setOnClickListener {
                                dialog.dismiss()
                            }
                            confirmButton.setOnClickListener {
                                onCancelConnectingOffline(dialog, activity)
                            }
                        }
                        val displayMetrics = activity.resources.displayMetrics
                        val width = (displayMetrics.widthPixels * 0.90).toInt()
                        dialog.setContentView(localBinding.root)
                        val params = localBinding.dialogContent.layoutParams
                        params.width = width
                        localBinding.dialogContent.layoutParams = params
                        dialog.setCancelable(true)
                        dialog.show()
                    } catch (e: Exception) {
                        ErrorLogger.log(activity.logTag, "showExitDialog", "", e)
                    }
                } else if (!AppPreferences.loadAdsByVpn) {
                    // In the no-ads mode no dialog is shown: the screen marks itself connected,
                    // sends the connect broadcast and closes.
                    activity.binding!!.apply {
                        actionButton.visibility = View.INVISIBLE
                        statusText.text = "Connected"
                    }
                    activity.sendBroadcast(Intent("nitrotechvpnconnectV2rayBroadCastIntentFilter"))
                    activity.finish()
                }
            }
        }
        @JvmStatic
        fun onConnectClicked(activity: ConnectingActivity) {
            // isConnected is set first so that the onPause caused by finishing or by an
            // interstitial covering the screen does not send the stop broadcast.
            activity.isConnected = true
            activity.cancelled = false
            // After showCannotConnect the action button reads as select-new-server, so this branch
            // replaces the screen with ServerActivity.
            if (activity.connectionFailed) {
                activity.finishWithCounter()
                activity.startActivity(Intent(activity, ServerActivity::class.java))
            } else if (AppPreferences.loadAdsByVpn) {
                val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val nw = cm.activeNetwork
                val isConnected = nw != null && try {
                    val actNw = cm.getNetworkCapabilities(nw)!!
                    actNw.hasTransport(
                        NetworkCapabilities.TRANSPORT_CELLULAR
                    ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                        NetworkCapabilities.TRANSPORT_VPN
                    )
                } catch (_: Exception) {
                    false
                }
                if (isConnected && !AppPreferences.connectionStatus) {
                    // The ad branch needs an ad already loaded. If the network check fails or
                    // connectionStatus is true, the click does nothing at all.
                    if (AppPreferences.intConActive && AppPreferences.interstitialConnectAdUnit != null && activity.interstitialAd != null) {
                        activity.binding!!.apply {
                            actionButton.visibility = View.GONE
                            statusText.text = activity.getString(R.string.connected)
                        }
                        // Nothing in this branch finishes the activity; it stays behind the
                        // interstitial.
                        activity.showInterstitial()
                    } else {
                        activity.sendBroadcast(Intent("nitrotechvpnchangeUiStateToConnectedBroadCastIntentFilter"))
                        activity.finishWithCounter()
                    }
                }
            } else if (!AppPreferences.loadAdsByVpn) {
                activity.isConnected = true
                if (AppPreferences.intConActive && AppPreferences.interstitialConnectAdUnit != null && activity.interstitialAd != null) {
                    activity.binding!!.apply {
                        actionButton.visibility = View.GONE
                        statusText.text = "Connected !"
                    }
                    // finishWithCounter runs before the ad is shown. finish() only schedules
                    // destruction, so show() still receives a live activity. On the force-update
                    // path the activity is not finished at all.
                    activity.finishWithCounter()
                    activity.showInterstitial()
                } else {
                    activity.sendBroadcast(Intent("nitrotechvpnconnectV2rayBroadCastIntentFilter"))
                    activity.finishWithCounter()
                }
            }
        }
        @JvmStatic
        fun checkAndReconnect(activity: ConnectingActivity) {
            // Runs only while this screen is on top and neither the connected UI nor the failed
            // test has been shown yet, so it cannot repeat or override a result the user saw.
            if (activity.isTopActivity() && !activity.connectedUiShown && !activity.connectionFailed) {
                // The delay set by connectDelay treats an unanswered check as success and closes
                // the screen with the broadcast that matches the current ad mode.
                activity.isConnected = true
                if (!AppPreferences.loadAdsByVpn) {
                    activity.sendBroadcast(Intent("nitrotechvpnconnectV2rayBroadCastIntentFilter"))
                } else {
                    activity.sendBroadcast(Intent("nitrotechvpnchangeUiStateToConnectedBroadCastIntentFilter"))
                }
                activity.finishWithCounter()
            }
        }
        @JvmStatic
        fun onCancelConnectingClicked(dialog: Dialog, activity: ConnectingActivity) {
            // This calls finish() directly rather than finishWithCounter, so the force-update
            // counting is not applied on a user cancel.
            dialog.dismiss()
            activity.binding!!.apply {
                actionButton.visibility = View.INVISIBLE
                statusText.text = "Canceled by user."
            }
            activity.sendBroadcast(Intent("nitrotechvpnStopV2rayServiceAndDisconnectIntentFilter"))
            activity.finish()
        }
        @JvmStatic
        fun onCancelConnectingOffline(dialog: Dialog, activity: ConnectingActivity) {
            dialog.dismiss()
            activity.binding!!.apply {
                actionButton.visibility = View.INVISIBLE
                statusText.text = "Canceled by user..."
            }
            val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val nw = cm.activeNetwork
            val isConnected = nw != null && try {
                val actNw = cm.getNetworkCapabilities(nw)!!
                actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN
                )
            } catch (e: Exception) {
                false
            }
            if (isConnected && !AppPreferences.connectionStatus) {
                if (AppPreferences.intConActive && AppPreferences.interstitialConnectAdUnit != null && activity.interstitialAd != null) {
                    // A loaded ad is shown and the activity stays open. Otherwise both the
                    // connected-UI broadcast and the stop broadcast go out, in that order, before
                    // finishing.
                    activity.showInterstitial()
                } else {
                    activity.sendBroadcast(Intent("nitrotechvpnchangeUiStateToConnectedBroadCastIntentFilter"))
                    activity.sendBroadcast(Intent("nitrotechvpnStopV2rayServiceAndDisconnectIntentFilter"))
                    activity.finishWithCounter()
                }
            }
        }
        @JvmStatic
        fun assertBindingReady(activity: ConnectingActivity) {
            // The !! throws a NullPointerException when binding is null; the value itself is
            // discarded. In msgReceiver this call sits before the try, so a throw there is not
            // caught by its handler.
            activity.binding!!
        }
        @JvmStatic
        fun showCannotConnectStatic(activity: ConnectingActivity) {
            activity.showCannotConnect()
        }

        @JvmStatic
        fun isResultReported(activity: ConnectingActivity): Boolean {
            return activity.resultReported
        }

        @JvmStatic
        fun getRetryCount(activity: ConnectingActivity): Int {
            return activity.retryCount
        }

        @JvmStatic
        fun getInterstitialAd(activity: ConnectingActivity): InterstitialAd? {
            return activity.interstitialAd
        }

        @JvmStatic
        fun getTag(activity: ConnectingActivity): String {
            return activity.tag
        }

        @JvmStatic
        fun handleAdFailure(activity: ConnectingActivity) {
            activity.handleConnectionResult()
        }
    }

    private fun showCannotConnect() {
        try {
            // The error text is formatted with the raw latency, for example "-1" after a failed
            // measurement or "9000" for a slow one.
            connectionText = getString(R.string.connection_test_error, latency.toString())

            binding!!.apply {
                actionButton.text = getString(R.string.select_new_server)
                actionButton.visibility = View.VISIBLE
                connectButton.visibility = View.GONE
                actionButton.setTextColor(Color.RED)
                statusText.text = getString(R.string.try_other_server)
                retryButton.visibility = View.VISIBLE
                checkingView.visibility = View.GONE
                // The flag is set inside the apply block. If an earlier view call throws, the
                // catch logs it and connectionFailed stays false.
                connectionFailed = true
                statusDetailText.visibility = View.VISIBLE
                statusDetailText.text = connectionText

                // With autoConnect, the cannot-connect broadcast goes out after 1.5 s unless the
                // activity is finishing by then. Without it, the stop broadcast is sent
                // immediately.
                if (AppPreferences.autoConnect) {
                    Handler(Looper.getMainLooper()).postDelayed({
                        if (!isFinishing) {
                        sendBroadcast(Intent("nitrotechvpnchangeUiStateToCannotConnectedBroadCastIntentFilter"))
                        }
                    }, 1500)
                } else {
                    sendBroadcast(Intent("nitrotechvpnStopV2rayServiceAndDisconnectIntentFilter"))
                }
            }
        } catch (e :Exception) {
            ErrorLogger.log(logTag, "changeUIstateToCannotConnect", "", e)
        }
    }

    /**
     * Starts at 0 for each activity instance and is only ever incremented, once per restart
     * triggered from msgReceiver.
     */
    private var retryCount = 0
    /**
     * Set in onDestroy and read by checkConnectionState to skip work on a torn-down screen.
     */
    private var destroyed = false

    private fun handleConnectionResult() {
        // latency starts at 0L, so an ad failure before any measurement arrives counts as within
        // the limit and connects. A failed measurement (-1) or a failed test already shown does
        // not.
        if (latency != -1L && latency <= 8000L && !connectionFailed) {
            // isConnected is set before finishing so that onPause does not send the stop
            // broadcast.
            isConnected = true
            // The connected-UI broadcast is sent only when this screen is on top. Otherwise the
            // activity just finishes, subject to finishWithCounter.
            if (isTopActivity()) {
                sendBroadcast(Intent("nitrotechvpnchangeUiStateToConnectedBroadCastIntentFilter"))
            }
            finishWithCounter()
        } else {
            showCannotConnect()
        }
    }

    /**
     * Lets only the first successful measurement show the toast and post checkConnectionState.
     * Later measurements return early. onCreate resets it.
     */
    private var resultReported = false

    /**
     * Used only for the receiver's error log. It holds the same text as logTag.
     */
    private var tag: String = "ConnectingActivity"
    /**
     * Registered in onCreate and unregistered in onDestroy. Only key 61 does any work. A missing
     * key reads as 0 and a null intent gives null; both fall through every branch and are ignored.
     */
    private val msgReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            val key = intent?.getIntExtra("key", 0)

            if (key == 11) {

            } else if (key == 12) {

            } else if (key == 31) {

            } else if (key == 32) {

            } else if (key == 41) {

            } else if (key == 61) {
                assertBindingReady(this@ConnectingActivity)
                try {
                    Log.e("mMsgReceiver", "ConnectingActivity MSG_MEASURE_DELAY_SUCCESS : " + intent!!.getStringExtra("content"))
                    // A missing or non-numeric "content" extra throws before latency is assigned.
                    // The catch logs it and latency keeps its previous value.
                    latency = intent.getStringExtra("content")!!.toLong()
                    // Only -1 or 0 triggers a restart, and at most four times. retryCount goes 0
                    // to 3 across the restarts, and a fifth -1 or 0 falls through to the
                    // cannot-connect screen.
                    if ((latency == -1L || latency.toInt() == 0) && getRetryCount(this@ConnectingActivity) < 4) {
                        // The restart runs before the increment. For example, a first -1 sees
                        // retryCount 0, which is below 4, so it restarts and the count becomes 1.
                        startVpnService(this@ConnectingActivity)
                        retryCount++
                    } else {
                        // Exactly 8000 ms fails here; handleConnectionResult accepts up to 8000
                        // but not once this failure is shown.
                        if (latency == -1L || latency.toInt() == 0 || latency >= 8000) {
                            showCannotConnectStatic(this@ConnectingActivity)
                        } else {
                            // Guards against a second success broadcast repeating the toast and
                            // scheduling a second check.
                            if (isResultReported(this@ConnectingActivity)) return
                            resultReported = true
                            // The success text is formatted with the measured value, for example
                            // 350, and reused later by showConnectedState.
                            connectionText = getString(R.string.connection_test_available, latency)

                            Toast.makeText(this@ConnectingActivity, connectionText, Toast.LENGTH_LONG).show()
                            // After 2 s, checkConnectionState either starts the ad load or settles
                            // the result. It checks destroyed itself, because the screen may be
                            // gone by then.
                            Handler(Looper.getMainLooper()).postDelayed(Runnable { checkConnectionState(this@ConnectingActivity) }, 2000)
                        }
                    }
                } catch (e: Exception) {
                    ErrorLogger.log(tag, "mMsgReceiver", "", e)
                }
            }
        }
    }

    /**
     * Applies App.getLanguage() both as the JVM default locale and to the configuration used to
     * create this activity's context, so strings resolve in that language. When newBase or its
     * resources are null, the original context is passed through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        val wrapper:Context?
        var context = newBase
        val languageCode = App.getLanguage()
        Locale.setDefault(Locale(languageCode))
        val config = if (newBase?.resources != null) {
            newBase.resources.configuration
        } else {
            null
        }
        config?.setLocale(Locale(languageCode))
        wrapper = if (config != null) {
            context?.createConfigurationContext(config)
        } else {
            null
        }
        if (wrapper != null) context = wrapper
        super.attachBaseContext(context)
    }

    private var isConnected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // From API 28, the process name is found by matching this pid among the running processes.
        // When it differs from the package name, WebView gets a per-process data directory suffix,
        // which the platform requires before any WebView is used in a secondary process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            var processName: String? = null
            val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
            for (processInfo in manager.runningAppProcesses) {
                if (processInfo.pid == Process.myPid()) {
                    processName = processInfo.processName
                    break
                }
            }
            if (packageName != processName && processName != null) {
                WebView.setDataDirectorySuffix(processName)
            }
        }
        try {
            binding = ActivityConnectingBinding.inflate(
                layoutInflater
            )
            // Keeps the display on while this screen is visible.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            setContentView(binding!!.root)
            binding!!.apply {
                // Both buttons stay hidden until showConnectedState or showCannotConnect reveals
                // them.
                connectButton.visibility = View.INVISIBLE
                actionButton.visibility = View.INVISIBLE
            }
            try {
                // On API 26 exactly, no orientation is requested; every other level locks to
                // portrait. The try keeps a throw from setRequestedOrientation from aborting the
                // rest of onCreate.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                } else {
                    requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(logTag, "OnCreate", "", e)
            }
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from this app.
            ContextCompat.registerReceiver(
                this,
                msgReceiver,
                IntentFilter("com.best.fast.nitrotech.action.activity"),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )
            // The same flag is set again in onResume, so it is true whenever this screen is shown.
            AppPreferences.isConnectingActivityNotSeen = true
            destroyed = false
            // These flags start clean for this instance before any broadcast or posted check can
            // read them.
            resultReported = false

            if (this.intent.hasExtra("Config")) {
                this.intent.getStringExtra("Config")!!
            }

            binding!!.statusText.setText(this.resources.getString(R.string.txt_checking_connection))
        } catch (e: Exception) {
            ErrorLogger.log(logTag, "onCreate", "", e)
        }

        // actionButton leads to onConnectClicked, while connectButton opens showExitDialog.
        // showConnectedState reveals both, so the second one acts as the exit path.
        binding!!.actionButton.setOnClickListener {
            onConnectClicked(this@ConnectingActivity)
        }
        binding!!.connectButton.setOnClickListener {
            showExitDialog(this@ConnectingActivity)
        }

        // The ad is requested here only when ads are not loaded by VPN. In the other mode the
        // screen restarts, and the ad is requested later from checkConnectionState after a
        // measurement.
        if (!AppPreferences.loadAdsByVpn) {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val nw = cm.activeNetwork
            val isConnected: Boolean = nw != null && try {
                val actNw = cm.getNetworkCapabilities(nw)!!
                actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_CELLULAR
                ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                    NetworkCapabilities.TRANSPORT_VPN
                )
            } catch (_: Exception) {
                false
            }
            // With no usable network, nothing is shown besides hiding the progress bar. The
            // buttons stay invisible, and only the delayed checkAndReconnect or the user leaving
            // can end the screen.
            if (isConnected) {
                // If interstitials are off or no ad unit is set, the connected state is shown
                // immediately without loading anything.
                if (AppPreferences.intConActive && AppPreferences.interstitialConnectAdUnit != null) {
                    try {
                        val adUnit: String = AppPreferences.interstitialConnectAdUnit!!
                        try {
                            // The consent and privacy flags for the mediation networks are set
                            // before the request. The first five groups each have their own try,
                            // so a failure in one SDK is logged and the others still run.
                            IronSource.setConsent(true)
                            IronSource.setMetaData("do_not_sell", "true")
                        } catch (e: Exception) {
                            ErrorLogger.log(
                                logTag,
                                "loadInterstitialConnectByVPN",
                                "IronSource settings",
                                e
                            )
                        }
                        try {
                            val metaData = MetaData(this)
                            metaData["gdpr.consent"] = true
                            metaData["privacy.consent"] = true
                            metaData.commit()
                        } catch (e: Exception) {
                            ErrorLogger.log(
                                logTag,
                                "loadInterstitialConnectByVPN",
                                "UnityAds settings",
                                e
                            )
                        }
                        try {
                            ConsentStore.addDataUseConsent(this, GdprConsent(GdprConsent.Level.NON_BEHAVIORAL))
                            ConsentStore.addDataUseConsent(this, CcpaConsent(CcpaConsent.Level.OPT_IN_SALE))
                        } catch (e: java.lang.Exception) {
                            ErrorLogger.log(
                                logTag,
                                "loadInterstitialConnectByVPN",
                                "ChartBoost settings",
                                e
                            )
                        }
                        try {
                            VunglePrivacySettings.setGDPRStatus(true, "v1.0.0")
                            VunglePrivacySettings.setCCPAStatus(true)
                        } catch (e: Exception) {
                            ErrorLogger.log(
                                logTag,
                                "loadInterstitialConnectByVPN",
                                "Vungle settings",
                                e
                            )
                        }
                        // Exceptions from this group are dropped without logging.
                        try {
                            InneractiveAdManager.setGdprConsent(true)
                            InneractiveAdManager.setGdprConsentString("myGdprConsentString")
                            InneractiveAdManager.setUSPrivacyString("myUSPrivacyString")
                        } catch (_: Exception) {
                        }
                        // If put throws, the error is printed and InMobiConsent still receives
                        // whatever keys were added before the failure.
                        val jsonObject = JSONObject()
                        try {
                            jsonObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                            jsonObject.put("gdpr", "1")
                        } catch (e: JSONException) {
                            e.printStackTrace()
                        }
                        // From here to the AppLovin calls there is no per-group try. A throw jumps
                        // to the outer catch and the ad is never requested.
                        InMobiConsent.updateGDPRConsent(jsonObject)
                        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("IABUSPrivacy_String", "1---").apply()
                        MyTargetPrivacy.setUserConsent(true)
                        MyTargetPrivacy.setUserAgeRestricted(false)
                        MyTargetPrivacy.setCcpaUserConsent(true)
                        AppLovinPrivacySettings.setHasUserConsent(true, this)
                        AppLovinPrivacySettings.setIsAgeRestrictedUser(false, this)
                        AppLovinPrivacySettings.setDoNotSell(true, this)
                        // These extras bundles are attached below to the request, each keyed by
                        // its adapter class.
                        val bundleVungle = Bundle()
                        bundleVungle.putString("userId", "myUserID")
                        bundleVungle.putInt("adOrientation", 1)
                        val bundleFuverMediation = Bundle()
                        bundleFuverMediation.putInt("age", 20)
                        bundleFuverMediation.putBoolean("muteVideo", false)
                        val bundleLine = LineExtras(true).build()
                        val dynamicRequestBundle = Bundle()
                        dynamicRequestBundle.putString("AGE_GROUP", "BETWEEN_18_AND_24")
                        val dynamicBundleApplovinMediation = AppLovinExtras.Builder()
                            .setMuteAudio(false)
                            .build()

                        val adRequest = AdManagerAdRequest.Builder()
                            .addNetworkExtrasBundle(
                                VungleInterstitialAdapter::class.java,
                                bundleVungle
                            )
                            .addNetworkExtrasBundle(
                                FyberMediationAdapter::class.java,
                                bundleFuverMediation
                            )
                            .addNetworkExtrasBundle(LineMediationAdapter::class.java, bundleLine)
                            .addNetworkExtrasBundle(
                                InMobiAdapter::class.java,
                                dynamicRequestBundle
                            )
                            .addNetworkExtrasBundle(
                                ApplovinAdapter::class.java,
                                dynamicBundleApplovinMediation
                            )
                            .build()
                        // The load is asynchronous. The request analytics event after this call is
                        // therefore logged before either callback runs.
                        InterstitialAd.load(
                            this, adUnit, adRequest,
                            object : InterstitialAdLoadCallback() {
                                /**
                                 * Called when an ad request failed.
                                 */
                                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                                    val error = "domain: " + loadAdError.domain + ", code: " + loadAdError.code + ", message: " + loadAdError.message
                                    val detail = "ByVPN - Error: $error"
                                    val bundle = Bundle()
                                    bundle.putString("label", "Interstitial")
                                    bundle.putString("detail", detail)
                                    AnalyticsLogger.logEvent(bundle, "IntConAdFailedToLoad54.1")
                                    // Clearing the ad makes onConnectClicked and
                                    // onCancelConnectingOffline take their no-ad branches.
                                    interstitialAd = null
                                    handleAdFailure(this@ConnectingActivity)
                                }

                                override fun onAdLoaded(ad: InterstitialAd) {
                                    val bundle = Bundle()
                                    bundle.putString("label", "Interstitial")
                                    bundle.putString("detail", "ByVPN")
                                    AnalyticsLogger.logEvent(bundle, "IntConAdLoaded54.1")
                                    interstitialAd = ad
                                    // The full-screen callback is attached before
                                    // showConnectedState reveals the buttons, so it is in place
                                    // before any show() call.
                                    getInterstitialAd(this@ConnectingActivity)?.fullScreenContentCallback = FullScreenCallback(this@ConnectingActivity)
                                    showConnectedState()
                                }
                            })

                        val requestBundle = Bundle()
                        requestBundle.putString("label", "Interstitial")
                        requestBundle.putString("detail", "WithOutVPN")
                        FirebaseAnalytics.getInstance(App.getAppContext()).logEvent("IntConReqLoad54.1", requestBundle)
                    } catch (e: Exception) {
                        ErrorLogger.log(logTag, "loadInterstitialConnectWithoutVPN", "", e)
                    }
                } else {
                    showConnectedState()
                }
            }
            // The progress bar is hidden whether or not the network check passed.
            binding!!.progressBar.visibility = View.GONE

        } else {
            // This is the same restart startVpnService performs. Here it is the first attempt, so
            // it does not count toward retryCount.
            AppRestarter.restart(this, 6)
        }
        // connectDelay is in seconds, for example 5 schedules checkAndReconnect after 5000 ms. A
        // value of 0 or less schedules nothing.
        if (AppPreferences.connectDelay > 0) {
            Handler(Looper.getMainLooper()).postDelayed({
                checkAndReconnect(this@ConnectingActivity)
            }, (AppPreferences.connectDelay * 1000).toLong())
        }
    }

    /**
     * Compares the class name of the top activity in the first task returned by
     * getRunningTasks(1). An empty list or a null top activity yields false. On recent Android
     * versions this call lists only the caller's own tasks.
     */
    private fun isTopActivity(): Boolean {
        var retVal = false
        val am = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        val info = am.getRunningTasks(1)
        if (info.size > 0) {
            val cn = info[0].topActivity
            retVal = cn?.className == ConnectingActivity::class.java.name
        }
        return retVal
    }

    /**
     * Set in onAdLoaded and cleared on load failure and in onDestroy. A non-null value is what
     * selects the ad branches in the click and cancel handlers.
     */
    private var interstitialAd: InterstitialAd? = null
    /**
     * Called from checkConnectionState after a successful measurement. It repeats onCreate's
     * consent setup and request, and its callbacks lead to the same results: showConnectedState on
     * load and handleConnectionResult on failure.
     */
    private fun loadInterstitialConnectByVpn() {
        try {
            // The !! throws if the ad unit is null. checkConnectionState checks it first, and any
            // throw here is logged by the outer catch.
            val adUnit: String = AppPreferences.interstitialConnectAdUnit!!
            try {
                IronSource.setConsent(true)
                IronSource.setMetaData("do_not_sell", "true")
            } catch (e: Exception) {
                ErrorLogger.log(
                    logTag,
                    "loadInterstitialConnectByVPN",
                    "IronSource settings",
                    e
                )
            }
            try {
                val metaData = MetaData(this)
                metaData["gdpr.consent"] = true
                metaData["privacy.consent"] = true
                metaData.commit()
            } catch (e: Exception) {
                ErrorLogger.log(
                    logTag,
                    "loadInterstitialConnectByVPN",
                    "UnityAds settings",
                    e
                )
            }
            try {
                ConsentStore.addDataUseConsent(this, GdprConsent(GdprConsent.Level.NON_BEHAVIORAL))
                ConsentStore.addDataUseConsent(this, CcpaConsent(CcpaConsent.Level.OPT_IN_SALE))
            } catch (e: java.lang.Exception) {
                ErrorLogger.log(
                    logTag,
                    "loadInterstitialConnectByVPN",
                    "ChartBoost settings",
                    e
                )
            }
            try {
                VunglePrivacySettings.setGDPRStatus(true, "v1.0.0")
                VunglePrivacySettings.setCCPAStatus(true)
            } catch (e: Exception) {
                ErrorLogger.log(
                    logTag,
                    "loadInterstitialConnectByVPN",
                    "Vungle settings",
                    e
                )
            }
            try {
                InneractiveAdManager.setGdprConsent(true)
                InneractiveAdManager.setGdprConsentString("myGdprConsentString")
                InneractiveAdManager.setUSPrivacyString("myUSPrivacyString")
            } catch (_: Exception) {
            }
            val jsonObject = JSONObject()
            try {
                jsonObject.put(InMobiSdk.IM_GDPR_CONSENT_AVAILABLE, true)
                jsonObject.put("gdpr", "1")
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            InMobiConsent.updateGDPRConsent(jsonObject)
            PreferenceManager.getDefaultSharedPreferences(this).edit().putString("IABUSPrivacy_String", "1---").apply()
            MyTargetPrivacy.setUserConsent(true)
            MyTargetPrivacy.setUserAgeRestricted(false)
            MyTargetPrivacy.setCcpaUserConsent(true)
            AppLovinPrivacySettings.setHasUserConsent(true, this)
            AppLovinPrivacySettings.setIsAgeRestrictedUser(false, this)
            AppLovinPrivacySettings.setDoNotSell(true, this)
            val bundleVungle = Bundle()
            bundleVungle.putString("userId", "myUserID")
            bundleVungle.putInt("adOrientation", 1)
            val bundleFuverMediation = Bundle()
            bundleFuverMediation.putInt("age", 20)
            bundleFuverMediation.putBoolean("muteVideo", false)
            val bundleLine = LineExtras(true).build()
            val dynamicRequestBundle = Bundle()
            dynamicRequestBundle.putString("AGE_GROUP", "BETWEEN_18_AND_24")
            val dynamicBundleApplovinMediation = AppLovinExtras.Builder()
                .setMuteAudio(false)
                .build()
            val adRequest = AdManagerAdRequest.Builder()
                .addNetworkExtrasBundle(
                    VungleInterstitialAdapter::class.java,
                    bundleVungle
                )
                .addNetworkExtrasBundle(
                    FyberMediationAdapter::class.java,
                    bundleFuverMediation
                )
                .addNetworkExtrasBundle(LineMediationAdapter::class.java, bundleLine)
                .addNetworkExtrasBundle(
                    InMobiAdapter::class.java,
                    dynamicRequestBundle
                )
                .addNetworkExtrasBundle(
                    ApplovinAdapter::class.java,
                    dynamicBundleApplovinMediation
                )
                .build()
            InterstitialAd.load(
                this,
                adUnit,
                adRequest,
                object : InterstitialAdLoadCallback() {
                    /**
                     * Called when an ad request failed.
                     */
                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        val error =
                            "domain: " + loadAdError.domain + ", code: " + loadAdError.code + ", message: " + loadAdError.message
                        val detail =
                            "ByVPN - Error: $error"
                        val bundle = Bundle()
                        bundle.putString("label", "Interstitial")
                        bundle.putString("detail", detail)
                        AnalyticsLogger.logEvent(
                            bundle,
                            "IntConAdFailedToLoad54.1"
                        )
                        interstitialAd = null
                        handleAdFailure(this@ConnectingActivity)
                    }

                    override fun onAdLoaded(ad: InterstitialAd) {
                        val bundle = Bundle()
                        bundle.putString("label", "Interstitial")
                        bundle.putString("detail", "ByVPN")
                        AnalyticsLogger.logEvent(
                            bundle, "IntConAdLoaded54.1"
                        )
                        interstitialAd = ad
                        interstitialAd?.fullScreenContentCallback =
                            FullScreenCallback(this@ConnectingActivity)
                        showConnectedState()
                    }
                })
            // This request event is logged as soon as the load call returns, before the load
            // result is known.
            val requestBundle = Bundle()
            requestBundle.putString("label", "Interstitial")
            requestBundle.putString("detail", "ByVPN")
            FirebaseAnalytics.getInstance(App.getAppContext()).logEvent("IntConReqLoad54.1", requestBundle)
        } catch (e: Exception) {
            ErrorLogger.log(
                logTag,
                "loadInterstitialConnectByVPN",
                "",
                e
            )
        }
    }

    private fun showInterstitial() {
        // Does nothing when no ad is loaded. Otherwise show() displays the ad over this activity.
        interstitialAd?.show(this) ?: return
    }

    fun showConnectedState() {
        // The flag is set before the network check. When the check fails, showExitDialog and
        // checkAndReconnect still behave as if the connected UI were shown, even though the views
        // are unchanged.
        connectedUiShown = true
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val nw = cm.activeNetwork
        val isConnected: Boolean = nw != null && try {
            val actNw = cm.getNetworkCapabilities(nw)!!
            actNw.hasTransport(
                NetworkCapabilities.TRANSPORT_CELLULAR
            ) || actNw.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || actNw.hasTransport(
                NetworkCapabilities.TRANSPORT_VPN
            )
        } catch (_: Exception) {
            false
        }
        if (isConnected) {
            binding!!.apply {
                statusText.text = resources.getString(R.string.txt_connected_connection)
                checkingView.visibility = View.GONE
                actionButton.visibility = View.VISIBLE
                // The green action button routes to onConnectClicked, and the revealed
                // connectButton routes to showExitDialog.
                actionButton.setTextColor(Color.GREEN)
                connectButton.visibility = View.VISIBLE
                // statusDetailText is shown only when a measurement or failure text already
                // exists.
                if (this@ConnectingActivity::connectionText.isInitialized) {
                    statusDetailText.visibility = View.VISIBLE
                    statusDetailText.text = connectionText

                }
            }
        }
    }

    /**
     * Finishes the activity unless a force update is flagged for a stored version above the
     * constant. In that case it only counts the attempt in forceLimit and leaves the activity
     * open.
     */
    fun finishWithCounter() {
        val forceUpdateLatestVersion: Float = "54.1".toFloat()
        // The !! throws when appVersion is unset, and the exception propagates to whichever
        // handler called this.
        val appVersion = AppPreferences.appVersion !!
        val forceUpdate: Boolean = AppPreferences.forceUpdate == true
        val responseLimit = 1
        // For example, appVersion 55.0 with forceUpdate true raises forceLimit from 0 to 1, then
        // to 2 on the next call, and the screen stays. With appVersion 54.1 or lower, or
        // forceUpdate false or null, finish() is called. Both inner branches amount to adding 1.
        if (forceUpdateLatestVersion < appVersion && forceUpdate) {
            if (AppPreferences.forceLimit == 0) {
                AppPreferences.forceLimit = responseLimit
            } else {
                AppPreferences.forceLimit = AppPreferences.forceLimit + responseLimit
            }
        } else {
            finish()
        }
    }

    /**
     * Lets other classes read whether the connected-state exit path was taken, which also
     * suppresses onPause's disconnect.
     */
    fun isCancelled(): Boolean {
        return cancelled
    }

    /**
     * Lets other classes mark the screen connected so that onPause no longer sends the stop
     * broadcast.
     */
    fun markConnected() {
        isConnected = true
    }

    override fun onDestroy() {
        // binding is nulled and destroyed set before unregistering, so posted checks that run
        // later see destroyed and skip their work.
        binding = null
        interstitialAd = null
        destroyed = true
        unregisterReceiver(msgReceiver)
        super.onDestroy()
    }

    /**
     * The empty override swallows the back press. Leaving happens only through the dialogs, the
     * result paths or onPause.
     */
    override fun onBackPressed() {
    }

    /**
     * IronSource is told about the pause. If the screen is left before a connect decision, that is
     * neither connected nor cancelled, the service-stop broadcast is sent and the activity
     * finishes through finishWithCounter.
     */
    override fun onPause() {
        super.onPause()
        IronSource.onPause(this)
        if (!isConnected && !cancelled) {
            // disconnect
            sendBroadcast(Intent("nitrotechvpnStopV2rayServiceAndDisconnectIntentFilter"))
            finishWithCounter()
        }
    }

    /**
     * IronSource is told about the resume, and the preference flag set in onCreate is set again.
     */
    override fun onResume() {
        super.onResume()
        IronSource.onResume(this)
        AppPreferences.isConnectingActivityNotSeen = true
    }

    /**
     * Required by OnUserEarnedRewardListener. Nothing here reacts to rewards.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
    }
}
