/*
 * Status entry with a key, a label and two colors kept as raw Long values.
 */
package cl.teldarix.erp.velnevex

data class CustomTableStatus(
    val key: String,
    val label: String,
    val bgColor: Long,
    val accentColor: Long,
)
