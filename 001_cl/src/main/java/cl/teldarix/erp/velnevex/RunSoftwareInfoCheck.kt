/*
 * Fetches update info from the API and writes the outcome into the caller's Compose states: it
 * clears the checking flag, stores the result, stamps the check time and sets a Spanish status
 * message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

import cl.teldarix.erp.core.ui.format.formatChileanTime

internal suspend fun runSoftwareInfoCheck(
    apiBaseUrl: String,
    checking: MutableState<Boolean>,
    info: MutableState<AppUpdateInfo?>,
    lastCheckedLabel: MutableState<String>,
    statusMsg: MutableState<String?>,
) {
    val latest = ErpApi.fetchAppUpdateInfo(apiBaseUrl)
    checking.value = false
    info.value = latest
    lastCheckedLabel.value = formatChileanTime()
    statusMsg.value = when {
        latest == null -> "No se pudo verificar. Intenta de nuevo."
        // A newer build is reported only for a strictly higher version code.
        latest.latestVersionCode > appVersionCode() ->
            "Nueva versión disponible: ${latest.latestVersionName}"
        else -> "Estás en la última versión."
    }
}
