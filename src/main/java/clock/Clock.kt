package clock

/**
 * The app's clock: the current wall-clock time.
 */
object Clock {
    /** The current time in milliseconds since the epoch. */
    fun now(): Long = System.currentTimeMillis()
}
