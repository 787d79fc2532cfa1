package cl.teldarix.erp.velnevex

/**
 * En JVM no se decodifica el PNG a mapa de bits monocromo; siempre devuelve null.
 */
fun decodePngToMonoRaster(pngBase64: String, maxWidthDots: Int): MonoRaster? = null
