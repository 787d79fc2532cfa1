/*
 * A submenu entry tied to its parent menu by the parentMenu string.
 */
package cl.teldarix.erp.velnevex

internal data class SubMenuItem(val id: String, val label: String, val parentMenu: String)
