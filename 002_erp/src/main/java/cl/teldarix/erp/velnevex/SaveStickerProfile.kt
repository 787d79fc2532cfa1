/*
 * Saves a sticker profile through the API, appends the server's returned copy to the local list
 * and confirms with a toast. On error the list stays unchanged.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun saveStickerProfile(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    profile: StickerProfileData,
    stickerProfiles: MutableState<List<StickerProfileData>>,
    toast: MutableState<String?>,
) {
    try {
        val saved = ErpApi.saveStickerProfile(apiBaseUrl, bootstrap.login.accessToken, businessId ?: "", profile)
        stickerProfiles.value = stickerProfiles.value + saved
        toast.value = "Perfil guardado"
    } catch (err: Exception) { toast.value = "Error: ${err.message}" }
}
