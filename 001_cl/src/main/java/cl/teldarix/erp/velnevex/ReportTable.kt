/*
 * Report grid of column headers and string rows, with a default empty-state label.
 */
package cl.teldarix.erp.velnevex

internal data class ReportTable(
    val columns: List<String>,
    val rows: List<List<String>>,
    val emptyLabel: String = "No hay datos para este informe en el periodo seleccionado.",
)
