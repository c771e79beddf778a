/*
 * Tests the App application class and its start-up, splash and app-open-ad flows under
 * Robolectric, mostly through side effects. These are AppPreferences values, broadcasts with
 * action perform_action, analytics event names and the next activity a splash starts. Each test
 * either reruns app.onCreate with changed preferences, running services, Android ID or time zone,
 * or builds a SplashActivity and advances the main looper in simulated milliseconds. The ad
 * manager is read by reflection to check whether an ad is available or showing. The default time
 * zone, locale and app language are JVM-wide, so restore puts them back after every test.
 */
package com.selrabex.jimbo2023.app

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper.getMainLooper
import android.provider.Settings
import app.prefs.AppPreferences
import com.best.fast.nitrotech.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.home.MainActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import core.AnalyticsLogger
import device.DeviceIdHolder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Locale
import java.util.TimeZone

// Instrumenting clock.Clock lets it read Robolectric's simulated time, as the ad's expiry does.
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["clock"])
class AppTest {
    /**
     * This is the Application that Robolectric created from the manifest, cast to App.
     */
    private val app = RuntimeEnvironment.getApplication() as App
    /**
     * The tests expect this ad unit to load, while the shortened "ca-app-pub-123" and "bad-unit"
     * fail to load.
     */
    private val unit = "ca-app-pub-3940256099942544/9257395921"
    private val zone = TimeZone.getDefault()
    private val locale = Locale.getDefault()
    private var dismissed = 0
    /**
     * Counts onDismiss calls; tests read it to tell whether showAdIfAvailable let the caller go on
     * at once.
     */
    private val callback = object : App.DismissCallback {
        override fun onDismiss() { dismissed++ }
    }

    @After
    fun restore() {
        App.setLanguage("en")
        TimeZone.setDefault(zone)
        Locale.setDefault(locale)
    }

    /**
     * idleFor advances the main looper's clock by ms and runs every task due by then; with the
     * default of 0 it runs only what is due now.
     */
    private fun idle(ms: Long = 0) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun events() = FirebaseAnalytics.getInstance(app).loggedEvents
    /**
     * Returns the action extra of every broadcast with action perform_action, in send order,
     * across the whole test.
     */
    private fun actions() = shadowOf(app).broadcastIntents
        .filter { it.action == "perform_action" }.map { it.getStringExtra("action") }
    /**
     * Robolectric removes the started intent as it returns it, so each start can be read only
     * once; the result is null if nothing was started.
     */
    private fun next(a: android.app.Activity) = shadowOf(a).nextStartedActivity?.component?.className
    private fun androidId(id: String) = Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, id)
    /**
     * The manager is a private field of App, so it is read by reflection.
     */
    private fun manager() = App::class.java.getDeclaredField("appOpenAdManager")
        .apply { isAccessible = true }.get(app) as App.AppOpenAdManager
    /**
     * Start-up writes connectionStatus false when the VPN service is running, so this setting
     * stands for the tunnel being up.
     */
    private fun tunnelUp(adUnit: String?) {
        AppPreferences.connectionStatus = false
        AppPreferences.appOpenAdUnit = adUnit
    }

    // The start-up that Robolectric ran from the manifest, then a second start with the tunnel running.
    @Test
    fun startUpSetsStatusStoreAnalyticsAndLanguage() {
        assertTrue(AppPreferences.connectionStatus)
        assertTrue(File(app.filesDir, "mmkv").isDirectory)
        assertTrue(AnalyticsLogger.analytics === FirebaseAnalytics.getInstance(app))
        assertTrue(App.AppHolder.app === app)

        val am = app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // This marks this package's V2RayVpnService as running, so the next onCreate clears
        // connectionStatus.
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(app.packageName, V2RayVpnService::class.java.name)
        }))
        AppPreferences.connectionStatus = false
        AppPreferences.languageLocale = "fa"
        app.onCreate()
        assertFalse(AppPreferences.connectionStatus)
        assertEquals("fa", App.getLanguage())

        // The same service class in another package does not count; an empty locale keeps the language.
        shadowOf(am).setServices(listOf(ActivityManager.RunningServiceInfo().apply {
            service = ComponentName("other.pkg", V2RayVpnService::class.java.name)
        }))
        App.setLanguage("en")
        AppPreferences.languageLocale = ""
        app.onCreate()
        assertTrue(AppPreferences.connectionStatus)
        assertEquals("en", App.getLanguage())
    }

    @Test
    fun mmkvFailureShowsToastAndStartUpGoesOn() {
        // Replacing the mmkv directory with a plain file makes the store's set-up fail; the toast
        // still appears and the language is still applied.
        File(app.filesDir, "mmkv").delete()
        File(app.filesDir, "mmkv").writeText("not a folder")
        AppPreferences.languageLocale = "de"
        app.onCreate()
        assertEquals(app.getString(R.string.toast_not_supported_device), ShadowToast.getTextOfLatestToast())
        assertEquals("de", App.getLanguage())
    }

    @Test
    fun deviceIdIsKeptFromTheFirstStart() {
        AppPreferences.uniqueDeviceId = ""
        // With no stored id, the first start copies ANDROID_ID, and the second start keeps it even
        // though ANDROID_ID has changed.
        androidId("first")
        app.onCreate()
        androidId("second")
        app.onCreate()
        assertEquals("first", AppPreferences.uniqueDeviceId)
    }

    @Test
    fun iranianFlagNeedsTehranZoneAndServerFlag() {
        // The Tehran zone with the server flag at its default gives true. Turning the server flag
        // off gives false, and so does Berlin with the flag on, so both conditions are needed.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tehran"))
        app.onCreate()
        assertTrue(AppPreferences.isIranianUser)
        AppPreferences.isIranianUserByServer = false
        app.onCreate()
        assertFalse(AppPreferences.isIranianUser)
        AppPreferences.isIranianUserByServer = true
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"))
        app.onCreate()
        assertFalse(AppPreferences.isIranianUser)
    }

    // The splash with the tunnel up loads the app-open ad; the first launch goes on to MainActivity
    // without showing it, and so does a malformed unit.
    @Test
    fun splashWithTunnelUpLoadsAppOpenAd() {
        tunnelUp(unit)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().start().get()
        // Nothing is broadcast during the first 499 ms; open-app-loaded comes at 500 ms.
        idle(499)
        assertEquals(emptyList<String>(), actions())
        idle(1)
        assertEquals(listOf("open-app-loaded"), actions())
        assertEquals(listOf("AppOpenReqloadAd54.1", "AppOpenAdLoaded54.1"), events())
        assertEquals(MainActivity::class.java.name, next(splash)) // first launch: the ad is not shown
        assertTrue(splash.isFinishing)
        // The first launch ends here, which lets a later splash in the same test show the ad.
        assertFalse(AppPreferences.isFirstTimeLaunch)

        tunnelUp("ca-app-pub-123")
        // setup() runs the activity through to resume. A malformed unit fails to load, yet the
        // splash broadcasts admob-init and still moves on.
        val bad = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(500)
        assertEquals("admob-init", actions().last())
        assertEquals("AppOpenAdFailedToLoad54.1", events().last())
        assertEquals(MainActivity::class.java.name, next(bad))
    }

    @Test
    fun splashSaysAdmobInitWhenNoAppOpenAdIsWanted() {
        // Each setup turns off one of the three conditions after the other two have been turned
        // on; any one of them being off means no load.
        for (setup in listOf<() -> Unit>(
            { AppPreferences.showAdmobAds = false },
            { AppPreferences.appOpenAdUnit = null },
            { AppPreferences.appOpenActive = false })) {
            tunnelUp(unit)
            AppPreferences.showAdmobAds = true
            AppPreferences.appOpenActive = true
            setup()
            val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
            idle(500)
            assertEquals("admob-init", actions().last())
            assertEquals(MainActivity::class.java.name, next(splash))
        }
        // Three splashes give three broadcasts in total, one admob-init each. No analytics event
        // at all means no load was even requested.
        assertEquals(3, actions().size)
        assertTrue(events().isEmpty())
    }

    @Test
    fun oneAppOpenLoadAtATime() {
        tunnelUp(unit)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().get()
        // Two start callbacks for the same activity produce a single request, because a load
        // already in progress is not started again.
        app.onActivityStarted(splash)
        app.onActivityStarted(splash)
        idle(500)
        assertEquals(listOf("AppOpenReqloadAd54.1", "AppOpenAdLoaded54.1"), events())
        assertEquals(listOf("open-app-loaded"), actions())
    }

    // On the launch after the first the loaded ad is shown, and its dismissal opens MainActivity.
    @Test
    fun splashShowsAppOpenAdThenGoesOn() {
        tunnelUp(unit)
        val first = Robolectric.buildActivity(SplashActivity::class.java).setup()
        idle(500)
        assertEquals(MainActivity::class.java.name, next(first.get()))
        first.destroy()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(500)
        // drop(2) skips the first splash's request and loaded events. The second splash's ad is
        // shown, counted as an impression and dismissed, all within the 500 ms.
        assertEquals(listOf("AppOpenReqloadAd54.1", "AppOpenAdLoaded54.1",
            "AppOpenAdShowedFullScreenContent54.1", "AppOpenAdImpression54.1",
            "AppOpenAdDismissedFullScreenContent54.1"), events().drop(2))
        assertEquals(MainActivity::class.java.name, next(splash))
        assertTrue(splash.isFinishing)

        // The manager holds no ad after dismissal: onDismiss comes at once.
        app.showAdIfAvailable(splash, callback)
        assertEquals(1, dismissed)
    }

    @Test
    fun showAdIfAvailableRules() {
        tunnelUp("bad-unit")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // During the first launch neither the show nor onDismiss happens.
        app.showAdIfAvailable(splash, callback)
        assertEquals(0, dismissed) // first launch
        idle(500) // the load failed and the splash went on: the first launch is over
        AppPreferences.appOpenActive = false
        // With appOpenActive off nothing happens either. Once it is back on there is still no ad,
        // because the load failed, so onDismiss comes at once.
        app.showAdIfAvailable(splash, callback)
        assertEquals(0, dismissed)
        AppPreferences.appOpenActive = true
        app.showAdIfAvailable(splash, callback)
        assertEquals(1, dismissed)
    }

    @Test
    fun appOpenAdExpiresAfterFourHours() {
        tunnelUp(unit)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).create().start().get()
        idle() // the ad loads now
        // One millisecond short of four hours the ad still counts as available; at exactly four
        // hours it has expired, so showAdIfAvailable calls onDismiss without showing anything.
        ShadowSystemClock.advanceBy(Duration.ofHours(4).minusMillis(1))
        assertTrue(manager().isAdAvailable())
        ShadowSystemClock.advanceBy(Duration.ofMillis(1))
        // After this call the show can go ahead, as in failedToShowResetsManagerAndGoesOn, so only
        // the expiry can block it.
        AppPreferences.resetIsFirstTimeLaunch()
        app.showAdIfAvailable(splash, callback)
        assertEquals(1, dismissed)
        assertFalse(events().contains("AppOpenAdShowedFullScreenContent54.1"))
    }

    @Test
    fun failedToShowResetsManagerAndGoesOn() {
        tunnelUp(unit)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        idle(500)
        AppPreferences.resetIsFirstTimeLaunch()
        val manager = manager()
        app.showAdIfAvailable(splash, callback)
        assertTrue(manager.isShowingAd)
        app.showAdIfAvailable(splash, callback) // ignored while showing
        // The failure goes through a callback built on the same manager and callback. It is passed
        // on to onDismiss and leaves the manager with neither an ad nor a show in progress.
        AppOpenFullScreenCallback(manager, callback).onAdFailedToShowFullScreenContent(AdError(1, "x", "d"))
        assertEquals(1, dismissed)
        assertFalse(manager.isShowingAd || manager.isAdAvailable())
        assertEquals("AppOpenAdFailedToShowFullScreenContent54.1", events().last())
    }

    // The splash with the tunnel down sets up the ad SDKs.
    @Test
    fun splashWithTunnelDownSetsUpAds() {
        androidId("abc")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The id derived from ANDROID_ID "abc" and the test device id handed to MobileAds are both
        // set during setup, before any looper time passes.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", DeviceIdHolder.getDeviceId())
        assertEquals(listOf("D7103C3F5F4CDD9837423B37087452C0"), MobileAds.getRequestConfiguration().testDeviceIds)
        // The admob-init broadcast needs the looper to run; no events are logged because no
        // app-open load is made with the tunnel down.
        idle()
        assertEquals(listOf("admob-init"), actions())
        assertEquals(MainActivity::class.java.name, next(splash))
        assertTrue(events().isEmpty())
    }

    // The boot receiver from the manifest.
    @Test
    fun bootCompletedSetsConnectionStatus() {
        AppPreferences.connectionStatus = false
        // Another action or a null intent leaves the status false; only BOOT_COMPLETED, delivered
        // through the manifest receiver once the looper runs, sets it.
        MyBroadcastReceiver().onReceive(app, Intent("other"))
        MyBroadcastReceiver().onReceive(app, null)
        assertFalse(AppPreferences.connectionStatus)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        idle()
        assertTrue(AppPreferences.connectionStatus)
    }

    // The typed store's defaults and null removal.
    @Test
    fun preferencesDefaultsAndNullRemoval() {
        assertTrue(AppPreferences.showAdmobAds && AppPreferences.isFirstTimeLaunch)
        assertEquals(0, AppPreferences.appLaunchCount)
        assertEquals(0L, AppPreferences.lastUpdateTime)
        assertEquals(0f, AppPreferences.appVersion)
        assertNull(AppPreferences.baseUrl)
        AppPreferences.forceUpdate = false
        AppPreferences.baseUrl = "http://127.0.0.1"
        AppPreferences.appLaunchCount = 3
        // The store writes through to this SharedPreferences file under upper-case keys such as
        // BASE_URL.
        val file = app.getSharedPreferences("com.best.fast.nitrotech.shared.preferences", Context.MODE_PRIVATE)
        assertEquals("http://127.0.0.1", file.getString("BASE_URL", null))
        assertEquals(false, AppPreferences.forceUpdate)
        assertEquals(3, AppPreferences.appLaunchCount)
        // Writing null removes the key, so forceUpdate reads its default of true again and baseUrl
        // reads null.
        AppPreferences.forceUpdate = null
        AppPreferences.baseUrl = null
        assertEquals(true, AppPreferences.forceUpdate)
        assertNull(AppPreferences.baseUrl)
        assertFalse(file.contains("BASE_URL") || file.contains("FORCE_UPDATE"))
    }

    // The app language is applied to ConnectingActivity.
    @Test
    fun languageAppliesToConnectingActivity() {
        App.setLanguage("fa")
        val activity = Robolectric.buildActivity(ConnectingActivity::class.java).create().get()
        // The language set through App.setLanguage shows up as the first locale in the activity's
        // resources configuration.
        assertEquals("fa", activity.resources.configuration.locales[0].language)
    }
}
