/*
 * Serializable warehouse record. Every property has a default, so input missing a key still
 * decodes, with status falling back to ACTIVE.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpWarehouse(
    val id: String = "", val name: String = "", val code: String = "", val address: String = "",
    val isDefault: Boolean = false, val status: String = "ACTIVE", val createdAt: String? = null
)
