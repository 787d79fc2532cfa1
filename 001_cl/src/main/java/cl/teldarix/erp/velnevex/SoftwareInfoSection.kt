/*
 * Shows the installed version, platform and architecture, then checks the server for an update,
 * downloads it and installs it. Five remembered states drive the card: checking, info,
 * lastCheckedLabel, statusMsg and progress. The check is handed to runSoftwareInfoCheck, which
 * receives those states to fill in. The install button appears only when the reported version code
 * is higher than the installed one. While progress is non-null, a bar is drawn and both buttons
 * are disabled.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Información del software: versión, plataforma, última verificación y notas; busca una
 * actualización en el servidor, la descarga (con tamaño y SHA-256 comprobados) y la instala.
 */
@Composable
fun SoftwareInfoSection(apiBaseUrl: String) {
    val scope = rememberCoroutineScope()
    val checking = remember { mutableStateOf(false) }
    val info = remember { mutableStateOf<AppUpdateInfo?>(null) }
    val lastCheckedLabel = remember { mutableStateOf("") }
    val statusMsg = remember { mutableStateOf<String?>(null) }
    // Null means no download is running. Any number, including 0f, means one is in progress.
    val progress = remember { mutableStateOf<Float?>(null) }

    Column(
        Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(14.dp)).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Información del software", fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        // Platform and architecture come from otaPlatformId and otaArchId, the same ids used to
        // build the fallback download URL.
        Text("Versión ${appVersionName()} · ${otaPlatformId()} / ${otaArchId()}", color = AppColors.textSecondary, fontSize = 13.sp)
        if (lastCheckedLabel.value.isNotBlank()) {
            Text("Última verificación: ${lastCheckedLabel.value}", color = AppColors.textSecondary, fontSize = 13.sp)
        }
        statusMsg.value?.let { Text(it, color = AppColors.textPrimary, fontSize = 13.sp) }
        val latest = info.value
        // Changelog entries are listed only for a newer build. An equal or older latestVersionCode
        // shows nothing, even when info is loaded.
        if (latest != null && latest.latestVersionCode > appVersionCode()) {
            latest.changelog.forEach { entry ->
                Text("${entry.version} · ${entry.date}", fontWeight = FontWeight.SemiBold, fontSize = 13.sp, color = AppColors.textPrimary)
                entry.notes.forEach { Text("• $it", fontSize = 13.sp, color = AppColors.textSecondary) }
            }
        }
        // The progress value is passed as a lambda, so it is read while drawing.
        progress.value?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth()) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = {
                    checking.value = true
                    scope.launch {
                        // Only a thrown exception lands in onFailure, which resets checking and
                        // shows the exception message or a fixed fallback. On success this block
                        // does not touch checking; that state is passed on to
                        // runSoftwareInfoCheck.
                        runCatching { runSoftwareInfoCheck(apiBaseUrl, checking, info, lastCheckedLabel, statusMsg) }
                            .onFailure {
                                checking.value = false
                                statusMsg.value = it.message ?: "No se pudo verificar. Intenta de nuevo."
                            }
                    }
                },
                enabled = !checking.value && progress.value == null,
                colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
            ) { Text(if (checking.value) "Verificando…" else "Buscar actualización") }
            // This uses the same condition as the changelog, so the install button and the notes
            // always show or hide together.
            if (latest != null && latest.latestVersionCode > appVersionCode()) {
                Button(
                    onClick = {
                        progress.value = 0f
                        scope.launch {
                            // A blank packageUrl falls back to the API download endpoint for this
                            // platform and architecture, built from the normalized base URL.
                            val url = latest.packageUrl.ifBlank {
                                "${normalizeApiBaseUrl(apiBaseUrl)}/platform/app/download?platform=${otaPlatformId()}&arch=${otaArchId()}"
                            }
                            // Each progress report from the download is written straight into
                            // progress, which moves the bar.
                            val path = downloadAppUpdate(url, otaPackageTargetPath(otaPlatformId()), latest) { progress.value = it }
                            // Setting progress back to null hides the bar and enables the buttons
                            // again before the result message is set.
                            progress.value = null
                            // The conditions are checked in order: installApkFile runs only when
                            // the download returned a path, and its Boolean result picks the
                            // message.
                            statusMsg.value = when {
                                path == null -> "La descarga falló o el paquete no coincide con su SHA-256."
                                installApkFile(path) -> "Actualización instalada."
                                else -> "No se pudo instalar. Revisa ${otaInstallLogPath()}"
                            }
                        }
                    },
                    enabled = progress.value == null,
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accentDark),
                ) { Text("Instalar") }
            }
        }
    }
}
