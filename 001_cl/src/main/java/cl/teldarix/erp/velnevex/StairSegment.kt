package cl.teldarix.erp.velnevex

/** A stair segment from ([x1], [y1]) to ([x2], [y2]) with its bounding box. */
data class StairSegment(
    val id: String,
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
    val zone: String = "",
) {
    /**
     * Holds whatever the endpoint order: (5,2)-(1,7) gives left 1, right 5, width 4.
     */
    val left: Float get() = minOf(x1, x2)
    val right: Float get() = maxOf(x1, x2)
    val top: Float get() = minOf(y1, y2)
    val bottom: Float get() = maxOf(y1, y2)
    val width: Float get() = right - left
    val height: Float get() = bottom - top
}
