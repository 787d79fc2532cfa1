package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Sección nombrada con contorno rectangular: esquina en x,y, con ancho, alto y rotación.
 */
@Serializable
data class ZoneAreaDto(
    val id: String = "",
    val name: String = "",
    val kind: String = "CUSTOM",
    val x: Float = 0f,
    val y: Float = 0f,
    val width: Float = 0f,
    val height: Float = 0f,
    val rotation: Int = 0,
    val zone: String = "",
)
