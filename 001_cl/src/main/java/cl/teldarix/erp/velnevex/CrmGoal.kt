/*
 * Goal record linked to a project by projectId; completed is stored on its own, not derived from
 * currentValue and targetValue.
 */
package cl.teldarix.erp.velnevex

data class CrmGoal(
    val id: String,
    val projectId: String,
    val title: String,
    val description: String = "",
    val targetValue: Long = 0,
    val currentValue: Long = 0,
    val deadline: String = "",
    val completed: Boolean = false,
)
