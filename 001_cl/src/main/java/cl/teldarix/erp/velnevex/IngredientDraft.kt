/*
 * Holds an ingredient's fields with numbers kept as text, defaulting to quantity "1" of "unidad"
 * and price "0".
 */
package cl.teldarix.erp.velnevex

internal data class IngredientDraft(
    val inventoryItemId: String = "",
    val quantity: String = "1",
    val usageUnit: String = "unidad",
    val optional: Boolean = false,
    val optionalPricePesos: String = "0",
    val notes: String = ""
)
