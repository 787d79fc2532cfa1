/*
 * Holds one report's result: KPI list, optional table and optional note.
 */
package cl.teldarix.erp.velnevex

internal data class ReportOutput(val kpis: List<ReportKpi> = emptyList(), val table: ReportTable? = null, val note: String? = null)
