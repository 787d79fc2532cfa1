package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Entrada del log de operaciones descartadas.
 * @param type tipo de operación original
 * @param label etiqueta legible
 * @param at timestamp epoch-ms en que se descartó
 * @param error último error que provocó el descarte
 */
@Serializable
data class DroppedOpInfo(
    val type: String = "",
    val label: String = "",
    val at: Long = 0L,
    val error: String = ""
)
