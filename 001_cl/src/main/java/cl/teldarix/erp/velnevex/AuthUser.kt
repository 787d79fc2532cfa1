/*
 * Serializable user record in which only id and email are required; role defaults to "user" and
 * all other fields may be absent.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: String,
    val email: String,
    val name: String? = null,
    val role: String = "user",
    val businessId: String? = null,
    val businessName: String? = null,
    val jobTitle: String? = null,
    val salespersonId: String? = null,
    val tabConfig: TabConfig? = null
)
