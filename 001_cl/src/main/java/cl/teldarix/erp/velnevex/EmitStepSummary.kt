/*
 * Holds a step's name, status and detail as serializable strings.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Defaults make every field optional when decoding.
 */
@Serializable
data class EmitStepSummary(
    val name: String = "",
    val status: String = "",
    val detail: String = ""
)
