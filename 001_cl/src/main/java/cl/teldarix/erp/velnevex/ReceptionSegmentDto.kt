package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Segmento recto del plano, de ([x1], [y1]) a ([x2], [y2]), con su
 * [style] y la [zone] a la que pertenece.
 */
@Serializable
data class ReceptionSegmentDto(
    val id: String = "",
    val x1: Float = 0f,
    val y1: Float = 0f,
    val x2: Float = 0f,
    val y2: Float = 0f,
    val style: String = "COUNTER",
    val zone: String = "",
)
