package cl.teldarix.erp.velnevex

/**
 * deviceInfo, port and driver default to empty, so callers may omit them.
 */
data class DeviceState(
    val id: String,
    val name: String,
    val type: DeviceType,
    val connectionType: ConnectionType,
    val status: String,
    val isConnected: Boolean,
    val deviceInfo: String = "",
    val port: String = "",
    val driver: String = ""
)
