package cl.teldarix.erp.velnevex

/**
 * Fila del estado de la jornada de un vendedor.
 */
data class WorkdayTeamRow(
    val salespersonId: String,
    val name: String,
    val status: String,
    val checkedInAt: String?,
    val checkedOutAt: String?,
    val durationMinutes: Int
)
