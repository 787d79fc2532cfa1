package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * A product a promotion applies to, as the server lists it.
 */
@Serializable
data class ApplicableProduct(
    val id: String = "",
    val name: String = "",
)
