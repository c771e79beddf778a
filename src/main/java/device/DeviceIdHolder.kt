package device

/**
 * Holds the device id computed on the splash screen.
 */
object DeviceIdHolder {
    private var deviceId: String? = null

    fun setDeviceId(id: String) {
        deviceId = id
    }

    fun getDeviceId(): String? = deviceId
}
