/*
 * Immutable, module-internal value of four floats, compared, copied and hashed by value as a data
 * class.
 */
package cl.teldarix.erp.velnevex

internal data class BlobRectF(val x: Float, val y: Float, val w: Float, val h: Float)
