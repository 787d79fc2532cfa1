/*
 * Immutable raster size plus row bytes; data-class equality compares the rows array by reference.
 */
package cl.teldarix.erp.velnevex

data class MonoRaster(
    val width: Int,
    val height: Int,
    val widthBytes: Int,
    val rows: ByteArray,
)
