package cl.teldarix.erp.core.ui.format

import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

private val chileZone: ZoneId = ZoneId.of("America/Santiago")

/** Fecha y hora actuales en Chile, "dd/MM/yyyy HH:mm". */
fun formatChileanTime(): String =
    ZonedDateTime.now(chileZone).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"))
