package cl.teldarix.erp.velnevex

/**
 * Cantidad para mostrar: enteros sin decimales (3.0 → "3"); a granel hasta 3 decimales
 * (1.25 → "1.25"), el resto como packStockLabel.
 */
fun formatQty(value: Double, isMassUnit: Boolean = false): String =
    if (isMassUnit && value % 1.0 != 0.0) "%.3f".format(java.util.Locale.ROOT, value).trimEnd('0').trimEnd('.')
    else packStockLabel(value)
