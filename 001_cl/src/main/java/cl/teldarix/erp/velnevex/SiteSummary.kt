package cl.teldarix.erp.velnevex

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

// A summary of a site.
@Serializable
data class SiteSummary(
    // Maps the `_id` field.
    @SerialName("_id")
    val rawId: String? = null,
    val id: String? = null,
    val name: String = "",
    val slug: String = "",
    val status: String = "DRAFT",
    val templateKey: String = "",
    val content: JsonObject? = null,
) {
    // Prefers `id`, falls back to `_id`, then to an empty string.
    val stableId: String
        get() = id ?: rawId.orEmpty()
}
