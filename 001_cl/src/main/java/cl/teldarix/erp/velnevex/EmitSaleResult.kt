/*
 * Holds the outcome of emitting a sale: a success flag, tracking id, message, step summaries and
 * the emitted document's identifying fields.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization decodes input that omits any field.
 */
@Serializable
data class EmitSaleResult(
    val ok: Boolean = false,
    val trackId: String? = null,
    val message: String = "",
    val needsSiiConfig: Boolean = false,
    val ted: String = "",
    val steps: List<EmitStepSummary> = emptyList(),
    val folio: Int = 0,
    val tipoDte: Int = 0,
    val rutEmisor: String = "",
    val ambiente: String = "",
    val pdf417: String = "",
    val xmlPath: String = "",
)
