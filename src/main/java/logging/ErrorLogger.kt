package logging

import android.util.Log

/**
 * Logs a caught failure to Logcat.
 */
object ErrorLogger {
    fun log(tag: String, method: String, detail: String, e: Throwable) {
        Log.e(tag, "$method: $detail", e)
    }
}
