package cl.teldarix.erp.velnevex

/**
 * Efectivo de un turno: caja inicial más ventas en efectivo da el efectivo esperado al cuadrar.
 */
data class ShiftCashSummary(
    val openingCashCents: Long = 0L,
    val cashSalesCents: Long = 0L,
) {
    val expectedCashCents: Long get() = openingCashCents + cashSalesCents
}

