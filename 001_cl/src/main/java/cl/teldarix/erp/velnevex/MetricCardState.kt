/*
 * Holds a label, value and detail string; private, so only this file can use it.
 */
package cl.teldarix.erp.velnevex

private data class MetricCardState(
    val label: String,
    val value: String,
    val detail: String,
)
