package cl.teldarix.erp.velnevex

// Copies of CrmStage (CrmStage.kt) and ExpenseCategory (ExpenseCategory.kt) that stood in CrmDeal.kt;
// the fuller copies are built and this file stays out of the build (README).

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
