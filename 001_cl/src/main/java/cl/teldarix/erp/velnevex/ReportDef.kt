package cl.teldarix.erp.velnevex

/**
 * Entrada del catálogo de reportes disponibles, agrupada por [group].
 */
internal data class ReportDef(val id: String, val title: String, val group: String)
