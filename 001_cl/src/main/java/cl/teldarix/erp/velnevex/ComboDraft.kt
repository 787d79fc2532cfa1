/*
 * Holds a combo's fields, each defaulted so ComboDraft() yields a blank draft built from
 * ComboItemSummary lines.
 */
package cl.teldarix.erp.velnevex

data class ComboDraft(
    val id: String = "",
    val name: String = "",
    val description: String = "",
    val kind: String = "COMBO",
    val priceCents: Long = 0,
    val items: List<ComboItemSummary> = emptyList(),
    val isActive: Boolean = true
)
