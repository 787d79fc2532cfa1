/*
 * Holds one port entry as plain strings; device defaults to empty when not given.
 */
package cl.teldarix.erp.velnevex

data class SystemPort(
    val name: String,
    val type: String,
    val status: String,
    val device: String = ""
)
