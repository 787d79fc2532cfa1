package cl.teldarix.erp.velnevex

data class CrmDeal(
    val id: String,
    val title: String,
    val contactName: String,
    val contactEmail: String = "",
    val contactPhone: String = "",
    val value: Long = 0L,
    val stage: CrmStage = CrmStage.LEAD,
    val category: String = "",
    val notes: String = "",
    val assignedTo: String = "",
    val channel: String = "",
    val createdAt: String = "",
)

/**
 * Each stage pairs its display label with background and text colors as "#rrggbb" hex strings,
 * e.g. LEAD is dark blue on light blue.
 */
enum class CrmStage(val label: String, val bgColor: String, val textColor: String) {
    LEAD("Lead", "#dbeafe", "#1e3a8a"),
    CONTACTADO("Contactado", "#fef3c7", "#78350f"),
    PROPUESTA("Propuesta", "#1e3a8a", "#ffffff"),
    NEGOCIACION("Negociación", "#4c1d95", "#ffffff"),
    GANADO("Ganado ✓", "#16a34a", "#ffffff"),
    PERDIDO("Perdido", "#fecaca", "#7f1d1d");

}

/** Categorías de gasto. */
enum class ExpenseCategory { INSUMOS, JORNALES, IVA, OTROS }
