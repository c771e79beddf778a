/*
 * Drives the app end to end under Robolectric from a single test. It fakes the device, builds the
 * splash screen from the launcher intent and advances the main looper. It then serves a local HTTP
 * endpoint, points the app's base URL at it, builds ConnectingActivity and runs the tunnel service
 * that screen asked for. Between steps it prints the status text, the new broadcasts, the next
 * screen and the finishing state.
 */
package start

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import app.prefs.AppPreferences
import com.best.fast.nitrotech.R
import com.selrabex.jimbo2023.app.App
import com.selrabex.jimbo2023.app.ui.ConnectingActivity
import com.selrabex.jimbo2023.app.ui.splash.SplashActivity
import com.selrabex.jimbo2023.app.v2ray.service.V2RayVpnService
import com.sun.net.httpserver.HttpServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.time.Duration

/**
 * Starts the app in its host: Robolectric creates App from the manifest; this plays the device and
 * the user. It launches the splash screen, then opens the connection check as the home screen does
 * once the tunnel starts, and prints what each screen does. Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Number of broadcasts already printed, so each printBroadcasts call shows only the new ones.
     */
    private var seenBroadcasts = 0

    @Test
    fun start() {
        // The device: an ANDROID_ID and a Wi-Fi network.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Giving the active network Wi-Fi transport makes connectivity checks see a Wi-Fi
        // connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
        println("App created: ${app is App}, language ${App.getLanguage()}, tunnel down: ${AppPreferences.connectionStatus}")

        println("== Splash (launcher intent)")
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launcher).setup().get()
        // Advances the paused main looper's clock by one second and runs every message due by
        // then.
        run(Duration.ofSeconds(1))
        printBroadcasts()
        println("next screen: ${shadowOf(app).nextStartedActivity?.component?.className}, splash finishing: ${splash.isFinishing}")

        println("== ConnectingActivity (the home screen started the tunnel)")
        // Port 0 lets the system pick a free port, read back through server.address. Every path
        // answers 204 with no body, which is what length -1 means.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { it.sendResponseHeaders(204, -1); it.close() }
        server.start()
        try {
            AppPreferences.baseUrl = "http://127.0.0.1:${server.address.port}/"
            val controller = Robolectric.buildActivity(ConnectingActivity::class.java,
                Intent(app, ConnectingActivity::class.java)).setup()
            val screen = controller.get()
            // The screen is the device's top task.
            val task = ActivityManager.RunningTaskInfo().apply { topActivity = screen.componentName }
            // Makes ActivityManager report the screen as the running top task.
            shadowOf(app.getSystemService(ActivityManager::class.java)).setTasks(listOf(task))
            printScreen(screen)
            // The system starts the tunnel service that the screen asked for.
            val started = shadowOf(app).nextStartedService
            println("service asked for: ${started?.component?.shortClassName}, code ${started?.getIntExtra("code", 0)}")
            // The service is created and handed the started intent with flags 0 and start id 1.
            Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1)
            V2RayVpnService.awaitMeasurements()
            run(Duration.ofMillis(100))
            printBroadcasts()
            println("toast: ${ShadowToast.getTextOfLatestToast()}")
            // Three more seconds let the screen's delayed steps run before the final status and
            // finishing state are read.
            run(Duration.ofSeconds(3))
            printScreen(screen)
            printBroadcasts()
            println("screen finishing: ${screen.isFinishing}")
        } finally {
            // Stopping in finally frees the port even when a step throws; 0 means no wait for open
            // exchanges.
            server.stop(0)
        }
    }

    private fun run(time: Duration) = shadowOf(Looper.getMainLooper()).idleFor(time)

    private fun printScreen(screen: ConnectingActivity) {
        println("screen: ${screen.findViewById<TextView>(R.id.status_text)?.text}")
    }

    private fun printBroadcasts() {
        val all = shadowOf(app).broadcastIntents
        for (intent in all.drop(seenBroadcasts)) {
            // Extras become a comma-separated key=value list; an intent with no extras prints only
            // its action.
            val extras = intent.extras?.keySet()?.joinToString { "$it=${intent.extras!!.get(it)}" } ?: ""
            println("broadcast: ${intent.action} $extras")
        }
        // Taking the size after printing marks every broadcast so far as seen.
        seenBroadcasts = all.size
    }
}
