package cl.teldarix.erp.velnevex

/**
 * Reescala un mapa de bits monocromo al ancho objetivo (en puntos/columnas)
 * por vecino más cercano. Si [targetDots] coincide
 * con el ancho actual o es <= 0, devuelve el mapa original.
 */
fun MonoRaster.scaledToWidth(targetDots: Int): MonoRaster {
    if (targetDots <= 0 || targetDots == width) return this
    val newWidthBytes = (targetDots + 7) / 8
    val out = ByteArray(newWidthBytes * height)
    for (y in 0 until height) {
        val srcRow = y * widthBytes
        val dstRow = y * newWidthBytes
        for (x in 0 until targetDots) {
            // Nearest neighbour: 8 to 4 dots maps x 0,1,2,3 to sx 0,2,4,6; Long keeps x*width from
            // overflowing.
            val sx = ((x.toLong() * width) / targetDots).toInt().coerceIn(0, width - 1)
            // Bits are MSB-first: column 0 is bit 7 of each row byte.
            val bit = (rows[srcRow + sx / 8].toInt() shr (7 - (sx % 8))) and 1
            if (bit == 1) {
                out[dstRow + x / 8] = (out[dstRow + x / 8].toInt() or (0x80 shr (x % 8))).toByte()
            }
        }
    }
    return MonoRaster(targetDots, height, newWidthBytes, out)
}
