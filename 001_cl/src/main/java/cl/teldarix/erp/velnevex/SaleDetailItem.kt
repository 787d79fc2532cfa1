package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

// ── Sale detail line ─────────────────────────────────────────────────────────

@Serializable
data class SaleDetailItem(
    val productName: String = "",
    val quantity: Double = 1.0,
    val unitPriceCents: Long = 0L,
    val totalPriceCents: Long = 0L,
    val optionSummary: String = "",
    /** Línea de pesaje (granel), cobrada por [quantity]. */
    val isWeighted: Boolean = false,
    /** UNIT | WEIGHT; WEIGHT marca la línea como granel. */
    val inventoryKind: String = "UNIT",
    /** Nombre de la unidad del producto (p. ej. "unidad"). */
    val unit: String = "unidad",
    /** Etiqueta de unidad de peso. */
    val weightUnit: String = "kg",
) {
    /**
     * Either signal marks the line as bulk. The comparison is case-sensitive, so only the exact
     * string "WEIGHT" counts; "weight" does not.
     */
    val isGranel: Boolean get() = isWeighted || inventoryKind == "WEIGHT"
}
