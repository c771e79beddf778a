/*
 * Sets connectionStatus to true in preferences when the device finishes booting. Any other action,
 * or a null intent, changes nothing.
 */
package com.selrabex.jimbo2023.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.prefs.AppPreferences

class MyBroadcastReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED) {
            AppPreferences.connectionStatus = true
        }
    }
}
