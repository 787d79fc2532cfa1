/*
 * Serializable login result pairing an access token with its AuthUser.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class LoginResponse(
    val accessToken: String,
    val user: AuthUser,
)
