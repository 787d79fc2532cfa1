package cl.teldarix.erp.velnevex

/** Perfil de salida para una impresora concreta (nombre, ancho, caracteres por linea y formato). */
data class PrintProfile(
    val widthMm: Float = 80f,
    val printerAddress: String = "",
    val printerName: String = "",
    val charsPerLineOverride: Int = 0,
    val format: PrintFormat = PrintFormat.AUTO
)
