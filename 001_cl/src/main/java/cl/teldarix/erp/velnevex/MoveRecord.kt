/*
 * Pairs an id with x and y coordinates as one immutable value.
 */
package cl.teldarix.erp.velnevex

internal data class MoveRecord(val id: String, val x: Float, val y: Float)
