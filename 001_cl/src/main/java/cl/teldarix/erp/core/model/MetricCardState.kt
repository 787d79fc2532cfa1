/*
 * Immutable metric card: a label, a value held as text, and detail text.
 */
package cl.teldarix.erp.core.model

data class MetricCardState(
    val label: String,
    val value: String,
    val detail: String,
)
