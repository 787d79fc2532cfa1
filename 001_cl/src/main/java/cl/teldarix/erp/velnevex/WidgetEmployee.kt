/*
 * Holds one employee's name and check-in flag, both with defaults.
 */
package cl.teldarix.erp.velnevex

data class WidgetEmployee(
    val name: String = "",
    val isCheckedIn: Boolean = false,
)
