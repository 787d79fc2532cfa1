package cl.teldarix.erp.velnevex

/**
 * Platform-side actual of the expected class; property names and types must match the expect
 * declaration.
 */
actual data class SumUpCheckoutResult(
    actual val success: Boolean,
    actual val resultCode: Int,
    actual val txCode: String,
    actual val message: String,
    actual val foreignTransactionId: String
)
