package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates missing keys; prices are whole cents.
 * normalPriceCents is the sum of the items bought one by one, so a combo priced below it shows a
 * saving.
 */
@Serializable
data class ComboSummary(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val kind: String = "COMBO",
    val priceCents: Long = 0,
    val items: List<ComboItemSummary> = emptyList(),
    val isActive: Boolean = true,
) {
    val normalPriceCents: Long
        get() = items.sumOf { Math.round(it.unitPriceCents * it.quantity) }

    val itemsSummary: String
        get() = items.joinToString(" + ") {
            val qty = if (it.quantity % 1.0 == 0.0) it.quantity.toLong().toString() else it.quantity.toString()
            "$qty x ${it.name}"
        }
}
