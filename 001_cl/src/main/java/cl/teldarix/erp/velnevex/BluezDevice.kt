package cl.teldarix.erp.velnevex

/** A Bluetooth device discovered by BlueZ. */
data class BluezDevice(
    val address: String,
    val name: String,
    val isPaired: Boolean,
)
