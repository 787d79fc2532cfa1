package cl.teldarix.erp.velnevex

// KPI de un informe: etiqueta, valor y un detalle opcional.
internal data class ReportKpi(val label: String, val value: String, val detail: String = "")
