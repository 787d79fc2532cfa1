/*
 * Holds one bar of a sales chart: a label, a caption and a whole-number value.
 */
package cl.teldarix.erp.velnevex

data class SalesChartBar(
    val label: String,
    val caption: String,
    val value: Long,
)
