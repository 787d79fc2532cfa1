/*
 * Totals a workday's sales into five payment buckets by matching keywords in each sale's payment
 * method, skipping voided and cancelled sales; PaymentSummary holds the sums and derives the grand
 * total.
 */
package cl.teldarix.erp.velnevex

data class PaymentSummary(
    val cashCents: Long = 0L,
    val debitCents: Long = 0L,
    val creditCents: Long = 0L,
    val transferCents: Long = 0L,
    val otherCents: Long = 0L,
) {
    /**
     * Recomputed on every read from the five buckets, so it always matches them.
     */
    val totalCents: Long get() = cashCents + debitCents + creditCents + transferCents + otherCents
}

/**
 * Ventas de una jornada por medio de pago. "Tarjeta" sin más detalle cuenta como débito; las ventas
 * anuladas no cuentan.
 */
fun paymentSummaryOf(sales: List<WorkdayDetailSale>): PaymentSummary {
    var summary = PaymentSummary()
    // Status is compared exactly, so a lowercase "voided" would still be counted.
    sales.filter { it.status != "VOIDED" && it.status != "CANCELLED" }.forEach { sale ->
        val method = sale.paymentMethod.trim().uppercase()
        // Branch order decides overlaps: "TARJETA CREDITO" lands in credit because the credit test
        // runs before the debit/card test.
        summary = when {
            method.contains("EFECT") || method.contains("CASH") -> summary.copy(cashCents = summary.cashCents + sale.totalCents)
            method.contains("CREDIT") || method.contains("CRÉDIT") -> summary.copy(creditCents = summary.creditCents + sale.totalCents)
            method.contains("DEBIT") || method.contains("DÉBIT") || method.contains("TARJETA") || method.contains("CARD") -> summary.copy(debitCents = summary.debitCents + sale.totalCents)
            method.contains("TRANSFER") -> summary.copy(transferCents = summary.transferCents + sale.totalCents)
            else -> summary.copy(otherCents = summary.otherCents + sale.totalCents)
        }
    }
    return summary
}
