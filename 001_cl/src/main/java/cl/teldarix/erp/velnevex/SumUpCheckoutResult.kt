package cl.teldarix.erp.velnevex

/**
 * Platform-side actual of the expected class; property names and types must match the expect
 * declaration.
 */
data class SumUpCheckoutResult(
    val success: Boolean,
    val resultCode: Int,
    val txCode: String,
    val message: String,
    val foreignTransactionId: String
)
