/*
 * Immutable pair of flags, vCenter and hCenter, both false unless set.
 */
package cl.teldarix.erp.velnevex

internal data class GuideLines(val vCenter: Boolean = false, val hCenter: Boolean = false)
