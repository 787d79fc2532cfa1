package cl.teldarix.erp.velnevex

/** Muro: un segmento de (x1, y1) a (x2, y2) con grosor y zona. */
data class WallSegment(
    val id: String,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val thickness: Float = 6f,
    val zone: String = "",
)
