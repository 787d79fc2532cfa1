package cl.teldarix.erp.velnevex

/**
 * Período seleccionable para los datos de ventas, con su etiqueta visible.
 */
enum class SalesDataPeriod(val label: String) {
    /**
     * Labels are user-facing Spanish text, separate from the constant names.
     */
    TODAY("Hoy"),
    WEEK("Últimos 7 días"),
    MONTH("Últimos 30 días"),
    ALL("Acumulado"),
}
