package core

import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Logs analytics events through the Firebase Analytics instance that AppInitializer sets up.
 * Events logged before that are dropped.
 */
object AnalyticsLogger {
    var analytics: FirebaseAnalytics? = null

    fun logEvent(params: Bundle, name: String) {
        analytics?.logEvent(name, params)
    }
}
