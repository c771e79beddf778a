package zones

import java.time.ZoneId

/**
 * Gives the device's time zone.
 */
object ZoneProvider {
    fun systemDefault(): ZoneId = ZoneId.systemDefault()
}
