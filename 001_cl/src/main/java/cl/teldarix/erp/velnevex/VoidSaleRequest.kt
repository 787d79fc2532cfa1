/*
 * Holds the reason, customer and operator details as plain strings for voiding a sale.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every field defaults to empty, so decoding accepts input that omits any key.
 */
@Serializable
data class VoidSaleRequest(
    val reason: String = "",
    val customerName: String = "",
    val customerRut: String = "",
    val customerEmail: String = "",
    val operatorName: String = "",
)
