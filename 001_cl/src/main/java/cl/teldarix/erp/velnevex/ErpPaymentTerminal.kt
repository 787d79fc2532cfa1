/*
 * Describes one payment terminal's provider, ordering, link status and free-form provider settings
 * as a serializable record.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Every property has a default, so JSON missing any field still decodes.
 */
@Serializable
data class ErpPaymentTerminal(
    val id: String = "",
    val provider: String = "",
    val label: String = "",
    val enabled: Boolean = true,
    val priority: Int = 0,
    val status: String = "PENDING",
    val lastLinkedAt: String? = null,
    val lastError: String = "",
    val config: JsonObject = JsonObject(emptyMap()),
)
