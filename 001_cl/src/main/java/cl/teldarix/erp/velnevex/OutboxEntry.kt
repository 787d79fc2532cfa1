package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Una entrada de la cola outbox.
 */
@Serializable
data class OutboxEntry(
    val id: String,
    val type: String,
    val businessId: String = "",
    val label: String = "",
    val payload: String = "",
    val createdAt: Long = 0,
    val attempts: Int = 0,
    val emitIntent: Boolean = false,
    val emitAmbiente: String = "",
)
