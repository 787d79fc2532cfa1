package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * During deserialization, any missing field takes its default here, so both payment method lists
 * start empty.
 */
@Serializable
data class SalesConfig(
    val taxIncluded: Boolean = true,
    val allowNegativeStock: Boolean = false,
    val defaultCustomer: String = "Cliente",
    val receiptFooter: String = "",
    val taxRate: Double = 19.0,
    val roundToNearest: Int = 0,
    /** Formas de pago que acepta el comercio. */
    val paymentMethods: List<String> = emptyList(),
    /** Formas de pago para boletas. */
    val boletaPaymentMethods: List<String> = emptyList(),
)
