package cl.teldarix.erp.core.ui.format

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

private val chileZone: ZoneId = ZoneId.of("America/Santiago")

/** Fecha y hora actuales en Chile, "dd/MM/yyyy HH:mm". */
fun formatChileanTime(): String =
    ZonedDateTime.now(chileZone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))

/** Monto en centavos como pesos: 1234500 → "$12,345" (formatCLP de las mesas). */
fun formatCurrency(cents: Long): String = cl.teldarix.erp.velnevex.formatCLP(cents)

/** Fecha ISO-8601 en hora de Chile, "dd/MM/yyyy HH:mm"; un texto que no es fecha se muestra tal cual. */
fun formatIsoToChilean(iso: String?): String {
    if (iso.isNullOrBlank()) return ""
    return runCatching {
        java.time.OffsetDateTime.parse(iso).atZoneSameInstant(chileZone)
            .format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
    }.getOrDefault(iso)
}
