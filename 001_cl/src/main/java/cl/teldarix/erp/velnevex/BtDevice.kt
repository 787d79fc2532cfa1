/*
 * Describes a Bluetooth device by name, address and type; isPaired defaults to false.
 */
package cl.teldarix.erp.velnevex

data class BtDevice(
    val name: String,
    val address: String,
    val type: BtDeviceType,
    val isPaired: Boolean = false
)
