/*
 * Deletes a sticker profile on the server. Only if that succeeds, it drops the profile from the
 * local list, so no reload is needed.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun deleteStickerProfile(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    profileId: String,
    stickerProfiles: MutableState<List<StickerProfileData>>,
    toast: MutableState<String?>,
) {
    try {
        ErpApi.deleteStickerProfile(apiBaseUrl, bootstrap.login.accessToken, businessId ?: "", profileId)
        // Removes every entry with that id.
        stickerProfiles.value = stickerProfiles.value.filter { it.id != profileId }
        toast.value = "Perfil eliminado"
    } catch (err: Exception) { toast.value = "Error: ${err.message}" }
}
