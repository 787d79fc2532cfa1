package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Envelope of the prepared products list; a missing or null products key decodes as null.
 */
@Serializable
data class ErpProductsResponse(
    val products: List<PreparedProductSummary>? = null,
)
