/*
 * Carries the outcome of an image upload: a success flag, file details and a message.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Because every property has a default, decoding accepts input with any keys missing.
 */
@Serializable
data class UploadImageResult(
    val success: Boolean = false,
    val localImagePath: String? = null,
    val fileName: String? = null,
    val imageUrl: String? = null,
    val message: String? = null
)
