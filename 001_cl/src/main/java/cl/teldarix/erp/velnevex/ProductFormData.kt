package cl.teldarix.erp.velnevex

/** Datos completos del formulario de producto. */
internal data class ProductFormData(
    val name: String,
    val category: String,
    val salePriceCents: Long,
    val saleUnit: String,
    val yieldAmount: Int,
    val prepTimeMinutes: Int,
    val description: String,
    val status: String,
    val ingredients: List<IngredientDraft>,
    val extras: List<PreparedProductExtra> = emptyList(),
)
