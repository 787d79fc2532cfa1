package cl.teldarix.erp.velnevex

/**
 * Texto del cuadre que acompaña un cierre o un ajuste de caja: efectivo contado, esperado y
 * diferencia; tarjeta liquidada, esperada y diferencia; luego la nota. Los montos llegan en
 * centavos y se escriben en pesos.
 */
fun cuadreDetailNote(
    countedClp: Long,
    cashExpectedClp: Long,
    cardExpectedClp: Long,
    cardSettledClp: Long,
    note: String,
): String {
    fun clp(cents: Long): String = (if (cents < 0) "-" else "") + "$" + "%,d".format(kotlin.math.abs(cents) / 100)
    fun signed(cents: Long): String = if (cents > 0) "+" + clp(cents) else clp(cents)
    return buildString {
        append("Efectivo: contado ${clp(countedClp)}, esperado ${clp(cashExpectedClp)}, diferencia ${signed(countedClp - cashExpectedClp)}")
        append(" | Tarjeta: liquidado ${clp(cardSettledClp)}, esperado ${clp(cardExpectedClp)}, diferencia ${signed(cardSettledClp - cardExpectedClp)}")
        if (note.isNotBlank()) append(" | ").append(note.trim())
    }
}
