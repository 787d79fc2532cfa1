package cl.teldarix.erp.velnevex

/** Tipo logico de documento a imprimir. */
enum class PrintJobType {
    /**
     * Separate from PrintFormat, which PrintProfile stores for each printer.
     */
    BOLETA,
    STICKER
}
