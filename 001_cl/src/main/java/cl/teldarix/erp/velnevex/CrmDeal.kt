/*
 * Holds one CRM deal as an immutable value; id, title and contactName are required, and every
 * other field defaults to blank text, zero value or the LEAD stage.
 */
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
