// Stand-in for the app's V2Ray VPN tunnel service (a device-level tunnel is not rebuilt). Started
// with code 6 it marks the tunnel up and measures the delay as one timed HTTP GET to the app's
// server address (AppPreferences.baseUrl), answered by the key-61 broadcast; the stop broadcast
// marks the tunnel down and stops it.
package com.selrabex.jimbo2023.app.v2ray.service

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import app.prefs.AppPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class V2RayVpnService : Service() {

    private val stopReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            AppPreferences.connectionStatus = true
            stopSelf()
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(
            this,
            stopReceiver,
            IntentFilter("nitrotechvpnStopV2rayServiceAndDisconnectIntentFilter"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.getIntExtra("code", 0) == 6) {
            AppPreferences.connectionStatus = false
            val url = AppPreferences.baseUrl
            val main = Handler(Looper.getMainLooper())
            // The request runs off the main thread; its answer is broadcast from the main thread.
            worker.execute {
                val delay = measureDelay(url)
                main.post {
                    sendBroadcast(
                        Intent("com.best.fast.nitrotech.action.activity").setPackage(packageName)
                            .putExtra("key", 61).putExtra("content", delay.toString())
                    )
                }
            }
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(stopReceiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private val worker = Executors.newSingleThreadExecutor { r ->
            Thread(r, "V2RayVpnService-delay").apply { isDaemon = true }
        }

        /**
         * Waits until every measurement asked for so far has finished and posted its answer to the
         * main looper, where idling the looper delivers it.
         */
        @JvmStatic
        fun awaitMeasurements() {
            worker.submit {}.get()
        }

        /** The time of one GET in ms, or -1 when no address is set or the request fails. */
        private fun measureDelay(url: String?): Long {
            if (url.isNullOrEmpty()) return -1
            return try {
                val start = System.nanoTime()
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.connectTimeout = 10000
                connection.readTimeout = 10000
                try {
                    connection.responseCode
                } finally {
                    connection.disconnect()
                }
                // Rounded up: a request that completed took time, and the screen reads 0 as no
                // result.
                (System.nanoTime() - start + 999_999) / 1_000_000
            } catch (e: Exception) {
                -1
            }
        }
    }
}
