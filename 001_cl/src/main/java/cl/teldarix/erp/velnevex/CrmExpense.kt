/*
 * Holds one expense linked to a project by projectId, with the amount in whole cents and the
 * category defaulting to OTROS.
 */
package cl.teldarix.erp.velnevex

data class CrmExpense(
    val id: String,
    val projectId: String,
    val description: String,
    val amountCents: Long,
    val category: ExpenseCategory = ExpenseCategory.OTROS,
    val date: String = "",
)
