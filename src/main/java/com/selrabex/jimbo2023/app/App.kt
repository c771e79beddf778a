/*
 * Sets up process-wide state when the application starts and drives app open ads around the splash
 * screen. onCreate loads preferences and stores the instance that AppHolder and the companion
 * expose. It then initializes MMKV and the app initializer, and derives the device id, language
 * and region flag. Because the class registers itself for activity callbacks, a started
 * SplashActivity either starts an ad load through a fresh AppOpenAdManager or, on the other
 * branch, configures the ad SDKs. Load results go out as delayed "perform_action" broadcasts, and
 * the splash screen later calls showAdIfAvailable to display the loaded ad.
 */
package com.selrabex.jimbo2023.app

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import app.prefs.AppPreferences
import clock.Clock
import com.best.fast.nitrotech.R
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.RequestConfiguration
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.mbridge.msdk.out.MBridgeSDKFactory
import com.tencent.mmkv.MMKV
import core.AdsInitListener
import core.AnalyticsLogger
import core.BaseApplication
import device.DeviceIdHolder
import logging.ErrorLogger
import startup.AppInitializer
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.time.ZoneId
import java.util.Arrays
import java.util.Locale

/**
 * Acts as its own ActivityLifecycleCallbacks, registered in onCreate. It is also a
 * LifecycleObserver, added to the process lifecycle only on the splash branch that initializes
 * MobileAds.
 */
class App : BaseApplication(), Application.ActivityLifecycleCallbacks ,
    LifecycleObserver {
    /** App Open Ad variables.   */
    private var appOpenAdManager: AppOpenAdManager? = null

    /**
     * Log tag used just before an ad is shown.
     */
    val adTag = "Admob App Open"

    override fun onCreate() {
        super.onCreate()

        try {
            AppPreferences.initPreferences(this)
            // connectionStatus is forced true only when no V2RayVpnService of this package is
            // running; otherwise the stored value is kept. onActivityStarted reads this flag to
            // choose between loading an ad and initializing the ad SDKs.
            if (!isV2RayServiceRunning()) {
                AppPreferences.connectionStatus = true
            }
        } catch (e: java.lang.Exception) {
            ErrorLogger.log("App", "onCreate", "", e)
        }
        // Registered in onCreate, before any activity of the app can start, so onActivityStarted
        // sees the splash screen's first start.
        registerActivityLifecycleCallbacks(this)
        // Set only here, so AppHolder.app and getAppContext throw until this line has run.
        appInstance = this

        try {
            // A failure is logged and shown to the user as a toast, but startup continues with the
            // remaining steps.
            MMKV.initialize(this)
        } catch (e: Exception) {
            ErrorLogger.log("App", "onCreate", "MMKV.initialize(this)", e)
            Toast.makeText(
                applicationContext,
                resources.getString(R.string.toast_not_supported_device),
                Toast.LENGTH_LONG
            ).show()
        }
        try {
            // Runs after preferences are initialized. An exception anywhere from here to the
            // region check skips the rest of this block.
            AppInitializer.initialize(this)
            val uniqueDeviceId = AppPreferences.uniqueDeviceId
            // The Android ID is read only when no id is stored yet, so a saved value is kept
            // across launches.
            if (uniqueDeviceId.isNullOrEmpty())
                AppPreferences.uniqueDeviceId =
                    Settings.Secure.getString(
                        this.contentResolver,
                        Settings.Secure.ANDROID_ID
                    )
            val languageLocale = AppPreferences.languageLocale
            // The companion's default "en" is replaced only by a non-empty stored locale.
            if (!languageLocale.isNullOrEmpty()) {
                language = AppPreferences.languageLocale!!
            }

            // Both conditions must hold: the device's default zone id and the server-provided
            // flag. For example, zone Asia/Tehran with the server flag false gives false.
            if (ZoneId.systemDefault().id == "Asia/Tehran" && (AppPreferences.isIranianUserByServer)) {
                AppPreferences.isIranianUser = true
            } else {
                AppPreferences.isIranianUser = false
            }
        } catch (e: Exception) {
            ErrorLogger.log("App", "onCreate", "", e)
        }
    }

    /**
     * Non-null accessor for the stored instance. It throws UninitializedPropertyAccessException
     * when called before onCreate sets it.
     */
    object AppHolder {
        val app: App
            get() = instance
                ?: throw UninitializedPropertyAccessException("lateinit property appContext has not been initialized")
    }

    /**
     * Interface definition for a callback to be invoked when an app open ad is complete.
     */
    interface DismissCallback {
        fun onDismiss()
    }

    /**
     * Inner class that loads and shows app open ads.
     */
    internal inner class AppOpenAdManager {
        /**
         * Keep track of the time an app open ad is loaded to ensure you don't show an expired ad.
         */
        private var loadTime: Long = 0

        /** Keep track of the app open ad being loaded.  */
        private var isLoading = false

        /** Keep track of if an app open ad is showing.  */
        var isShowingAd = false
            private set

        /**
         * Returns true if the ad has been loaded and is not expired.
         */
        fun isAdAvailable(): Boolean {
            // Loaded app open ads expire after four hours.
            var wasLoadTimeLessThanNHoursAgo = false
            // Four hours in milliseconds: 1000 * 60 * 60 * 4 = 14,400,000. An ad counts as
            // available only while one is held and diff is under this bound.
            val interval = 1000 * 60 * 60 * 4
            val diff = Clock.now() - loadTime
            if (diff < interval) {
                wasLoadTimeLessThanNHoursAgo = true
            }
            return appOpenAd != null && wasLoadTimeLessThanNHoursAgo
        }

        /**
         * Keep track of the App Open Ad.
         */
        private var appOpenAd: AppOpenAd? = null
        fun loadAd(context: Context) {
            // Do not load ad if there is an unused ad or one is already loading.
            if (isLoading || isAdAvailable()) {
                return
            }
            // Set before the asynchronous load so repeated calls return early. Both load callbacks
            // clear it.
            isLoading = true
            val request: AdRequest = AdRequest.Builder().build()
            val params = Bundle().apply {
                putString("label", "AppOpen")
                putString("detail", "")
            }
            FirebaseAnalytics.getInstance(App.AppHolder.app)
                .logEvent("AppOpenReqloadAd54.1", params)
            AppOpenAd.load(
                context,
                AppPreferences.appOpenAdUnit!!,
                request,
                object : AppOpenAd.AppOpenAdLoadCallback() {
                    override fun onAdLoaded(ad: AppOpenAd) {
                        // Called when an app open ad has successfully loaded.
                        setAppOpenAd(ad)

                        // Announces the loaded ad through a broadcast posted 500 ms later on the
                        // looper of the thread running this callback.
                        val intent = Intent("perform_action")
                        intent.putExtra("action", "open-app-loaded")
                        val handler = Handler()
                        handler.postDelayed({
                            context.sendBroadcast(intent)
                        }, 500) // Delay in milliseconds
                        clearLoading()
                        // The load time is stamped only on success, which starts the four-hour
                        // window checked by isAdAvailable.
                        setLoadTime(Clock.now())

                        val params = Bundle().apply {
                            putString("label", "AppOpen")
                            putString("detail", "")
                        }
                        AnalyticsLogger.logEvent(params, "AppOpenAdLoaded54.1")
                    }

                    override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                        // Called when an app open ad has failed to load.
                        val intent = Intent("perform_action")
                        // On failure the broadcast carries "admob-init", the same action sent when
                        // ads are disabled, and loadTime is left unchanged.
                        intent.putExtra("action", "admob-init")
                        val handler = Handler()
                        handler.postDelayed({
                            context.sendBroadcast(intent)
                        }, 500) // Delay in milliseconds
                        clearLoading()

                        val params = Bundle().apply {
                            putString("label", "AppOpen")
                            putString("detail", "")
                        }
                        AnalyticsLogger.logEvent(params, "AppOpenAdFailedToLoad54.1")
                    }
                })
        }

        /**
         * Shows the ad if one isn't already showing.
         */
        fun showAdIfAvailable(
            activity: SplashActivity,
            dismissCallback: DismissCallback
        ) {
            // If the app open ad is already showing, do not show the ad again.
            if (isShowingAd) {
                return
            }

            // If the app open ad is not available yet, invoke the callback.
            if (!isAdAvailable()) {
                dismissCallback.onDismiss()
                return
            }
            // On dismissal or show failure, this callback clears the manager's ad and showing flag
            // and then calls dismissCallback. isAdAvailable then returns false until a new load
            // succeeds.
            appOpenAd!!.fullScreenContentCallback =
                AppOpenFullScreenCallback(this,dismissCallback)
            // Set before show() so that a second call during display returns at the early check.
            isShowingAd = true
            Log.d(adTag, "Will show ad.")
            appOpenAd!!.show(activity)
        }


        fun isLoading(): Boolean {
            return isLoading
        }

        fun setAppOpenAd(appOpenAd: AppOpenAd?) {
            this.appOpenAd = appOpenAd
        }

        fun setLoadTime(loadTime: Long) {
            this.loadTime = loadTime
        }

        fun clearLoading() {
            this.isLoading = false
        }

        fun clearShowing() {
            this.isShowingAd = false
        }


    }

    fun showAdIfAvailable(
        activity: SplashActivity,
        dismissCallback: DismissCallback
    ) {
        // Shows nothing on first launch or when ads, the unit or the app open flag are off. In
        // those cases, and when no manager exists yet, dismissCallback is not called.
        if (AppPreferences.showAdmobAds && !AppPreferences.isFirstTimeLaunch) {
            if (AppPreferences.appOpenAdUnit == null || !AppPreferences.appOpenActive) {
                return
            }
            appOpenAdManager?.showAdIfAvailable(activity, dismissCallback)
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityStarted(activity: Activity) {
        // Compares localClassName with the full class name. The ad-load branch runs only when
        // connectionStatus is false; otherwise the SDK setup branch below runs for the splash
        // screen.
        if (activity.localClassName.equals("com.selrabex.jimbo2023.app.ui.splash.SplashActivity") && !AppPreferences.connectionStatus) {
            // Load an app open ad when the splash screen starts.
            if (AppPreferences.showAdmobAds) {
                if (AppPreferences.appOpenAdUnit != null && AppPreferences.appOpenActive) {
                    // An ad on screen or a load in progress blocks creating a replacement manager.
                    if (appOpenAdManager != null && appOpenAdManager!!.isShowingAd) {
                        return
                    }

                    if (appOpenAdManager != null && appOpenAdManager!!.isLoading()) {
                        return
                    }

                    // A new manager holds no ad and is not loading, so loadAd always goes on to a
                    // fresh request.
                    appOpenAdManager = AppOpenAdManager()
                    appOpenAdManager!!.loadAd(this)
                } else {
                    // Without an ad unit, or with app open ads inactive, listeners still receive
                    // the "admob-init" action after 500 ms.
                    val intent = Intent("perform_action")
                    intent.putExtra("action", "admob-init")
                    val handler = Handler()
                    handler.postDelayed({
                        sendBroadcast(intent)
                    }, 500) // Delay in milliseconds
                }
            } else {
                val intent = Intent("perform_action")
                intent.putExtra("action", "admob-init")
                val handler = Handler()
                handler.postDelayed({
                    sendBroadcast(intent)
                }, 500) // Delay in milliseconds
            }
        } else if (activity.localClassName.equals("com.selrabex.jimbo2023.app.ui.splash.SplashActivity")) {
            try {
                val factory = MBridgeSDKFactory.getMBridgeSDK()
                // MBridge consent and do-not-track are set each time this branch runs. Failures
                // are only printed.
                factory.setConsentStatus(
                    AppHolder.app,
                    1
                )
                MBridgeSDKFactory.getMBridgeSDK().setDoNotTrackStatus(false)
            } catch (e: Exception) {
                e.printStackTrace()
            }


            ProcessLifecycleOwner.get().lifecycle.addObserver(this)
            val android_id = Settings.Secure.getString(
                contentResolver,
                Settings.Secure.ANDROID_ID
            )
            // Builds the uppercase hex MD5 of the Android ID. Each byte is masked to 0..255 and
            // padded to two digits, e.g. byte -1 gives "ff" and 10 gives "0a", giving 32
            // characters.
            var deviceId = ""
            try {
                val digester = MessageDigest.getInstance("MD5")
                digester.update(android_id.toByteArray())
                val messageDigest = digester.digest()
                val hexString = StringBuffer()
                for (i in messageDigest.indices) {
                    var h = Integer.toHexString(0xFF and messageDigest[i].toInt())
                    while (h.length < 2)
                        h = "0$h"
                    hexString.append(h)
                }
                deviceId = hexString.toString()
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            }
            deviceId = deviceId.uppercase(Locale.ROOT)
            // Stored for other code through DeviceIdHolder before the ad request configuration is
            // applied.
            DeviceIdHolder.setDeviceId(deviceId)
            val testDeviceIds: List<String> =
                Arrays.asList("D710CB5E8D44401B8266ECEE33E905BF")
            val configuration = RequestConfiguration.Builder()
                .setTestDeviceIds(testDeviceIds)
                .build()
            // The request configuration is set before MobileAds.initialize, whose completion goes
            // to AdsInitListener.
            MobileAds.setRequestConfiguration(configuration)


            MobileAds.initialize(
                this,
                AdsInitListener(
                    this
                )
            )
        }

    }

    override fun onActivityResumed(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity.localClassName.equals("com.selrabex.jimbo2023.app.ui.splash.SplashActivity")) {
            if (!AppPreferences.smartActive) {
                AppPreferences.smartActive
            }
        } else if (activity.localClassName.equals("com.selrabex.jimbo2023.app.ui.home.MainActivity")) {
            if (!AppPreferences.smartActive) {
                AppPreferences.smartActive
            }
        }
    }

    override fun onActivitySaveInstanceState(
        activity: Activity,
        outState: Bundle
    ) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    /**
     * Scans running services for this package's V2RayVpnService, comparing class and package names
     * case-insensitively. Returns false when none match.
     */
    private fun isV2RayServiceRunning(): Boolean {
        val manager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (V2RayVpnService::class.java.name
                    .equals(service.service.className, ignoreCase = true) && service.service.packageName
                    .equals(packageName, ignoreCase = true)
            ) {
                return true
            }
        }

        return false
    }

    companion object {
        const val UNSET = 0
        /** Application instance.   */
        private var appInstance: App? = null

        /** Global variable to hold language.   */
        private var language = "en"
        /**
         * Nullable view of the instance; AppHolder.app is the variant that throws.
         */
        val instance: App?
            get() = appInstance

        /**
         * Current App language.
         */
        fun getLanguage(): String {
            return language
        }

        /**
         * Set current App language.
         */
        fun setLanguage(language: String) {
            // Changes only the in-memory value; the stored locale read in onCreate is not written
            // here.
            Companion.language = language
        }

        /**
         * The application's context, from the instance stored in onCreate.
         */
        fun getAppContext(): Context = AppHolder.app.applicationContext
    }


}
