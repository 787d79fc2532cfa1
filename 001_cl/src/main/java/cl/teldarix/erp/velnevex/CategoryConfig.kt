package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

// ─── Root serializable config ────────────────────────────────────────────────

@Serializable
data class CategoryConfig(
    val inventory: List<CategoryItem> = emptyList(),
    val products: List<CategoryItem> = emptyList()
)
