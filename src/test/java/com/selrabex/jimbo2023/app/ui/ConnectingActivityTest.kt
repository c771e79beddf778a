/*
 * Robolectric tests drive ConnectingActivity through its connection check. Each test sets
 * AppPreferences values and then opens the screen with open(). It then either runs the VPN service
 * the screen started, with tunnel(), or injects delay answers, with delay(). It advances the main
 * looper with idle() and checks the screen's texts, toasts, dialogs and the broadcasts it sent.
 * device() runs before each test to fix the device ID, give a Wi-Fi network and put the screen on
 * top of the task list, and stopServer() stops any loopback server that serve() started.
 */
package com.selrabex.jimbo2023.app.ui

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import app.prefs.AppPreferences
import com.best.fast.nitrotech.R
import com.selrabex.jimbo2023.app.ui.servers.ServerActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration

/** The connection-check screen, started by an Intent as the home screen sends once the tunnel starts. */
@RunWith(RobolectricTestRunner::class)
class ConnectingActivityTest {
    /**
     * The Robolectric application; its shadow records the services, activities and broadcasts that
     * the helpers read back.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Stays null unless serve() ran, which is why stopServer() uses a safe call.
     */
    private var server: HttpServer? = null

    @Before
    fun device() {
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        // Every test starts online; noNetworkLoadsNoAd calls network() with no transports to take
        // that away.
        network(NetworkCapabilities.TRANSPORT_WIFI)
        // The screen acts on its own only while it is the top activity, as
        // autoReconnectsAfterConnectDelayOnlyOnTop_backIgnored shows.
        onTop(ConnectingActivity::class.java)
        AppPreferences.appVersion = 54.1f // as the app's server sets it
        // With forceUpdate off, leaving the screen does not count into forceLimit;
        // leavingUnconnectedStopsTunnel_forceUpdateCountsInsteadOfClosing turns it on with a newer
        // appVersion.
        AppPreferences.forceUpdate = false
    }

    @After
    fun stopServer() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server?.stop(0)
    }

    /**
     * Replaces the active network's capabilities with ones that carry just the given transports,
     * so an empty call leaves a network with no transport.
     */
    private fun network(vararg transports: Int) {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        transports.forEach { shadowOf(caps).addTransportType(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork!!, caps)
    }

    private fun onTop(activity: Class<*>) {
        // The task list is replaced with one task whose top activity is the given class.
        val task = ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName(app, activity) }
        shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
    }

    /** A loopback server as the app's server address, which the tunnel stand-in times. */
    private fun serve() {
        // Port 0 lets the system pick a free port, which is read back from the bound address
        // below.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            // A 204 status with length -1 sends headers and no body, so each timed request
            // finishes quickly.
            createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
            start()
            AppPreferences.baseUrl = "http://${address.hostString}:${address.port}/"
        }
    }

    private fun open(byVpn: Boolean, unit: String? = null): ActivityController<ConnectingActivity> {
        // Both values are set before the build because the screen reads them while it is created;
        // a null unit means no ad unit.
        AppPreferences.loadAdsByVpn = byVpn
        AppPreferences.interstitialConnectAdUnit = unit
        // setup() runs create, start, resume and makes the screen visible.
        return Robolectric.buildActivity(ConnectingActivity::class.java, Intent(app, ConnectingActivity::class.java)).setup()
    }

    /** Plays the system: runs the tunnel service the screen started and delivers its answer. */
    private fun tunnel(): Boolean {
        // nextStartedService removes the intent it returns, so a loop over tunnel() ends once the
        // screen starts no further service.
        val intent = shadowOf(app).nextStartedService ?: return false
        assertEquals(V2RayVpnService::class.java.name, intent.component!!.className)
        // The service is created and sent one start command, with flags 0 and start ID 1.
        Robolectric.buildService(V2RayVpnService::class.java, intent).create().startCommand(0, 1)
        V2RayVpnService.awaitMeasurements()
        // Runs whatever the service posted to the main looper, so the screen has taken its answer
        // before the test checks it.
        idle()
        return true
    }

    /** A delay answer as the tunnel sends it. */
    private fun delay(content: String) {
        // Key 61 with the delay text as content; setPackage keeps the broadcast inside the app.
        app.sendBroadcast(Intent(DELAY).setPackage(app.packageName)
            .putExtra("key", 61).putExtra("content", content))
        idle()
    }

    /**
     * Advances the simulated clock by ms and runs every task due by then; with 0 it runs only what
     * is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * DELAY broadcasts come from the test itself, so they are dropped to leave only what the
     * screen sent.
     */
    private fun sent() = shadowOf(app).broadcastIntents.map { it.action }.filter { it != DELAY }
    private fun text(a: ConnectingActivity, id: Int) = a.requireViewById<TextView>(id).text.toString()
    private fun shown(a: ConnectingActivity, id: Int) = a.requireViewById<View>(id).visibility == View.VISIBLE
    private fun click(a: ConnectingActivity, id: Int) = a.requireViewById<View>(id).performClick()
    /**
     * The !! fails the test when no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog()!!

    @Test
    fun checkingStartsTunnelByVpnElseLoadsAdThatShowsConnected() {
        val direct = open(false, UNIT).get() // opening runs the main looper: the ad loads
        assertEquals(app.getString(R.string.txt_connected_connection), text(direct, R.id.status_text))
        assertTrue(shown(direct, R.id.action_button) && shown(direct, R.id.connect_button))
        // Loading the ad writes this privacy value into the default shared preferences.
        assertEquals("1---", PreferenceManager.getDefaultSharedPreferences(app).getString("IABUSPrivacy_String", null))
        // Without loadAdsByVpn the screen starts no tunnel service.
        assertNull(shadowOf(app).nextStartedService)

        val byVpn = open(true).get()
        assertEquals(app.getString(R.string.txt_checking_connection), text(byVpn, R.id.status_text))
        assertFalse(shown(byVpn, R.id.action_button))
        assertTrue(tunnel())
        // False marks the tunnel as up, as later tests set it by hand.
        assertFalse(AppPreferences.connectionStatus)
    }

    @Test
    fun noNetworkLoadsNoAd() {
        network()
        val a = open(false, UNIT).get()
        // Even after pending tasks run, the screen keeps checking, with no progress bar and no
        // action button.
        idle()
        assertEquals(app.getString(R.string.txt_checking_connection), text(a, R.id.status_text))
        assertFalse(shown(a, R.id.progress_bar) || shown(a, R.id.action_button))
    }

    @Test
    fun measuredDelayToastsAndConnects2sLater() {
        serve()
        val a = open(true).get()
        assertTrue(tunnel())
        // The delay from the loopback server is at least 1 ms and stays under the 8000 ms that
        // counts as too slow.
        assertTrue(a.latency in 1..7999)
        assertEquals(app.getString(R.string.connection_test_available, a.latency), ShadowToast.getTextOfLatestToast())
        // The screen finishes exactly 2000 ms after the toast: at 1999 ms it is still open, and
        // one more millisecond closes it.
        idle(1999)
        assertFalse(a.isFinishing)
        idle(1)
        assertTrue(a.isFinishing)
        assertEquals(listOf(CONNECTED), sent())
    }

    @Test
    fun noServerAddressRestartsFourTimesThenCannotConnect() {
        // With no server address each measurement fails with -1, as the detail text below shows.
        AppPreferences.baseUrl = null
        AppPreferences.autoConnect = false
        val a = open(true).get()
        var starts = 0
        while (tunnel()) starts++
        assertEquals(5, starts)
        assertEquals(app.getString(R.string.select_new_server), text(a, R.id.action_button))
        assertEquals(app.getString(R.string.try_other_server), text(a, R.id.status_text))
        assertEquals(app.getString(R.string.connection_test_error, "-1"), text(a, R.id.status_detail_text))
        assertTrue(shown(a, R.id.retry_button) && !shown(a, R.id.connect_button))
        // Without autoConnect the tunnel is stopped at once, and the stand-in marks it down.
        assertEquals(listOf(STOP), sent())
        assertTrue(AppPreferences.connectionStatus)
        idle(2000)
        // Without autoConnect the screen waits for the user: no cannot-connect broadcast, and it
        // stays open.
        assertFalse(CANNOT in sent() || a.isFinishing)
    }

    @Test
    fun autoConnectKeepsTunnelAndSignalsCannotConnect1500msLater_8000IsTooSlow() {
        AppPreferences.autoConnect = true
        val a = open(true).get()
        // 8000 is the first delay that fails, and autoConnect leaves the tunnel running, so
        // nothing is sent at once.
        delay("8000")
        assertEquals(app.getString(R.string.select_new_server), text(a, R.id.action_button))
        assertEquals(app.getString(R.string.connection_test_error, "8000"), text(a, R.id.status_detail_text))
        idle(1499)
        assertTrue(sent().isEmpty())
        idle(1)
        // The cannot-connect broadcast goes out exactly 1500 ms after the failed answer.
        assertEquals(listOf(CANNOT), sent())
    }

    @Test
    fun onlyTheFirstGoodDelayCounts_7999IsGood() {
        val a = open(true).get()
        AppPreferences.connectionStatus = false // the tunnel is up
        delay("7999")
        delay("120")
        // The second answer, although good, brings no second toast.
        assertEquals(1, ShadowToast.shownToastCount())
        // The latency is passed as a Long, so the expected text is formatted with 7999L.
        assertEquals(app.getString(R.string.connection_test_available, 7999L), ShadowToast.getTextOfLatestToast())
        idle(2000)
        assertTrue(a.isFinishing)
        assertEquals(listOf(CONNECTED), sent())
    }

    @Test
    fun adFailureJudgesLatencyUpTo8000() {
        AppPreferences.connectionStatus = false // the tunnel is up
        // Both screens are open together, and the one delay answer below reaches both; the unit
        // "bad-unit" makes the ad load fail.
        val ok = open(true, "bad-unit").get()
        val slow = open(true, "bad-unit").get()
        delay("100")
        // The latencies are overwritten directly, so when the ad fails 8000 passes and 8001 fails.
        ok.latency = 8000
        slow.latency = 8001
        idle(2000) // the check loads the ad by VPN; its failure judges the latency
        assertTrue(ok.isFinishing)
        // Only one connected broadcast is expected, the one from the screen whose latency passed.
        assertEquals(listOf(CONNECTED), sent())
        assertFalse(slow.isFinishing)
        assertEquals(app.getString(R.string.select_new_server), text(slow, R.id.action_button))
    }

    @Test
    fun failedTestIsNeverReportedConnected() {
        // A connect delay of 3 is 3000 ms, as autoReconnectsAfterConnectDelayOnlyOnTop_backIgnored
        // shows.
        AppPreferences.connectDelay = 3
        AppPreferences.connectionStatus = false // the tunnel is up
        // A fifth 0 fails like -1, and the connect delay that runs out later leaves it failed.
        val zero = open(true)
        repeat(5) { delay("0") }
        assertEquals(app.getString(R.string.connection_test_error, "0"), text(zero.get(), R.id.status_detail_text))
        // Idling 3000 ms lets the connect delay run out.
        idle(3000)
        assertFalse(zero.get().isFinishing || CONNECTED in sent())
        zero.destroy()

        // A failed measurement after the good one is not passed by the ad's failure.
        val failed = open(true, "bad-unit").get()
        delay("100")
        delay("-1") // the tunnel restarts
        idle(2000)
        assertFalse(failed.isFinishing || CONNECTED in sent())
        assertEquals(app.getString(R.string.select_new_server), text(failed, R.id.action_button))
    }

    @Test
    fun connectTapAfterFailedTestOpensServers_elseShowsAdWhoseDismissalConnects() {
        val failed = open(true)
        delay("9000")
        // After a failed test the action button leads to the server list and closes this screen.
        click(failed.get(), R.id.action_button)
        assertEquals(ServerActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(failed.get().isFinishing)
        failed.pause() // the server list covers the screen: no stop broadcast
        assertFalse(STOP in sent())

        val a = open(false, UNIT).get()
        idle()
        click(a, R.id.action_button)
        // The tap shows the connected text at once, but the connect broadcast waits for the ad's
        // dismissal, which arrives on the next looper run.
        assertEquals("Connected !", text(a, R.id.status_text))
        assertFalse(CONNECT_V2RAY in sent())
        idle()
        assertTrue(CONNECT_V2RAY in sent())
        assertTrue(a.isFinishing)
    }

    @Test
    fun adDismissalFinishesConnectByVpnAndOfflineCancel() {
        serve()
        val a = open(true, UNIT).get()
        tunnel()
        idle(2000) // the check loads the ad by VPN, which shows the connected state
        val b = open(true, UNIT).get()
        tunnel()
        idle(2000)
        assertEquals(app.getString(R.string.txt_connected_connection), text(b, R.id.status_text))
        // Broadcasts from both checks are cleared, so the lists below hold only what the taps
        // caused.
        shadowOf(app).clearBroadcastIntents()

        click(a, R.id.action_button)
        // The action tap shows the ad; the screen finishes only after the dismissal runs on the
        // looper.
        assertFalse(a.isFinishing)
        idle()
        assertTrue(a.isFinishing)
        assertEquals(listOf(CONNECTED), sent())

        shadowOf(app).clearBroadcastIntents()
        click(b, R.id.connect_button)
        dialog().requireViewById<View>(R.id.confirm_button).performClick()
        assertFalse(b.isFinishing)
        idle()
        assertTrue(b.isFinishing)
        // Confirming the exit while connected by VPN sends connected and then stop after the ad's
        // dismissal, and the tunnel is marked down.
        assertEquals(listOf(CONNECTED, STOP), sent())
        assertTrue(AppPreferences.connectionStatus)
    }

    @Test
    fun exitBeforeConnectedAsksThenCancels_afterConnectedWithoutVpnCloses() {
        val a = open(true).get()
        click(a, R.id.connect_button)
        val dialog = dialog()
        // Before the screen reaches the connected state, the connect button asks with a dialog
        // instead of closing.
        assertEquals(app.getString(R.string.txt_exit_dialog_connecting), dialog.requireViewById<TextView>(R.id.title_text).text.toString())
        dialog.requireViewById<View>(R.id.dismiss_button).performClick()
        // Dismissing the dialog closes it and keeps the screen open.
        assertFalse(dialog.isShowing || a.isFinishing)
        click(a, R.id.connect_button)
        dialog().requireViewById<View>(R.id.confirm_button).performClick()
        assertTrue(a.isFinishing)
        assertEquals("Canceled by user.", text(a, R.id.status_text))
        assertEquals(listOf(STOP), sent())

        shadowOf(app).clearBroadcastIntents()
        val b = open(false, UNIT).get()
        idle()
        // Once the ad has loaded without a tunnel, the connect button closes the screen directly
        // and starts the connection.
        click(b, R.id.connect_button)
        assertTrue(b.isFinishing)
        assertEquals(listOf(CONNECT_V2RAY), sent())
    }

    @Test
    fun autoReconnectsAfterConnectDelayOnlyOnTop_backIgnored() {
        AppPreferences.connectDelay = 3
        onTop(ServerActivity::class.java)
        // While another activity is on top, the connect delay runs out and the screen does
        // nothing.
        val away = open(true).get()
        idle(3000)
        assertFalse(away.isFinishing)

        onTop(ConnectingActivity::class.java)
        val a = open(true).get()
        // Back is ignored: the screen stays open until the delay runs out.
        a.onBackPressed()
        idle(2900) // opening the screen took some 30 ms of frames
        assertFalse(a.isFinishing)
        idle(100)
        // 2900 ms plus 100 ms reaches the 3000 ms connect delay.
        assertTrue(a.isFinishing)
        assertEquals(listOf(CONNECTED), sent())
    }

    @Test
    fun leavingUnconnectedStopsTunnel_forceUpdateCountsInsteadOfClosing() {
        AppPreferences.appVersion = 55.3f
        AppPreferences.forceUpdate = true
        val c = open(true)
        // With a forced update pending, each pause sends stop and raises forceLimit by one, and
        // the screen is not closed.
        c.pause()
        assertEquals(listOf(STOP), sent())
        assertEquals(1, AppPreferences.forceLimit)
        c.resume().pause()
        assertEquals(2, AppPreferences.forceLimit)
        assertFalse(c.get().isFinishing)

        // A connect tap and the ad's dismissal count once, with the tunnel or without it.
        AppPreferences.intConActive = true
        val direct = open(false, UNIT).get()
        click(direct, R.id.action_button)
        idle()
        assertEquals(3, AppPreferences.forceLimit)
        serve()
        val byVpn = open(true, UNIT).get()
        tunnel()
        idle(2000)
        click(byVpn, R.id.action_button)
        idle()
        assertEquals(4, AppPreferences.forceLimit)
        // Neither screen closes, even though each counted into forceLimit.
        assertFalse(direct.isFinishing || byVpn.isFinishing)
    }

    private companion object {
        /**
         * The ad unit the tests load.
         */
        const val UNIT = "ca-app-pub-3940256099942544/1033173712"
        /**
         * Action of the delay answers that the test sends.
         */
        const val DELAY = "com.best.fast.nitrotech.action.activity"
        /**
         * Actions the screen broadcasts: stop, connected, connect and cannot connect.
         */
        const val STOP = "nitrotechvpnStopV2rayServiceAndDisconnectIntentFilter"
        const val CONNECTED = "nitrotechvpnchangeUiStateToConnectedBroadCastIntentFilter"
        const val CONNECT_V2RAY = "nitrotechvpnconnectV2rayBroadCastIntentFilter"
        const val CANNOT = "nitrotechvpnchangeUiStateToCannotConnectedBroadCastIntentFilter"
    }
}
