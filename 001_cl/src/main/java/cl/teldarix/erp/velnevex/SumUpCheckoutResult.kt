package cl.teldarix.erp.velnevex

/**
 * Result of a SumUp checkout.
 */
data class SumUpCheckoutResult(
    val success: Boolean,
    val resultCode: Int,
    val txCode: String,
    val message: String,
    val foreignTransactionId: String
)
