/*
 * Immutable snapshot of optional business and salesperson ids, an integer step and a mode flag.
 */
package cl.teldarix.erp.velnevex

data class NavigationState(
    val businessId: String?,
    val salespersonId: String?,
    val gerenciaStep: Int,
    val gerenciaMode: Boolean,
)
