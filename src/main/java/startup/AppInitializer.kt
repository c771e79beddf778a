package startup

import android.content.Context
import com.google.firebase.analytics.FirebaseAnalytics
import core.AnalyticsLogger

/**
 * Sets up, with the application context, what later context-free calls rely on.
 */
object AppInitializer {
    fun initialize(context: Context) {
        AnalyticsLogger.analytics = FirebaseAnalytics.getInstance(context.applicationContext)
    }
}
