package cl.teldarix.erp.velnevex

data class PaymentSummary(
    val cashCents: Long = 0L,
    val debitCents: Long = 0L,
    val creditCents: Long = 0L,
    val transferCents: Long = 0L,
    val otherCents: Long = 0L,
) {
    /**
     * Recomputed on every read as the sum of all five buckets.
     */
    val totalCents: Long get() = cashCents + debitCents + creditCents + transferCents + otherCents
}
