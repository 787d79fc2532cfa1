/*
 * Four placement sides: top, bottom, left and right.
 */
package cl.teldarix.erp.velnevex

enum class SeatPosition { TOP, BOTTOM, LEFT, RIGHT }
