/*
 * Pairs a slot with its column index and the total column count.
 */
package cl.teldarix.erp.velnevex

internal data class RsvPlaced(val slot: RsvSlot, val col: Int, val cols: Int)
