/*
 * Immutable project record: money is kept as whole cents in Long, dates as plain strings, and
 * status defaults to ProjectStatus.ACTIVO.
 */
package cl.teldarix.erp.velnevex

data class CrmProject(
    val id: String,
    val name: String,
    val description: String = "",
    val category: String = "",
    val status: ProjectStatus = ProjectStatus.ACTIVO,
    val budgetCents: Long = 0,
    val spentCents: Long = 0,
    val progress: Int = 0,
    val responsible: String = "",
    val startDate: String = "",
    val endDate: String = "",
    val tags: List<String> = emptyList(),
)
