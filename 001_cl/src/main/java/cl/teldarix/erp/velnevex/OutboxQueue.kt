/*
 * Serializable wrapper around a list of OutboxEntry values, empty by default.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class OutboxQueue(val entries: List<OutboxEntry> = emptyList())
