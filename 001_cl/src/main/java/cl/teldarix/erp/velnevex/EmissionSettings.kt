package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateOf

/**
 * Modo operativo de emisión SII: "certificacion" o "produccion".
 *
 * Persiste en SessionManager (emissionMode) y es observable desde la UI.
 */
object EmissionSettings {

    const val MODE_CERT = "certificacion"
    const val MODE_PROD  = "produccion"

    private val modeState = mutableStateOf(load())

    val mode: String get() = modeState.value

    /**
     * Any value other than MODE_PROD, including unknown strings, counts as certification.
     */
    val isCert: Boolean get() = mode != MODE_PROD

    val modeLabel: String get() = if (isCert) "CERTIFICACIÓN" else "PRODUCCIÓN"

    fun changeMode(newMode: String) {
        modeState.value = newMode
        try {
            // A failed save is ignored; the in-memory mode still changes.
            SessionManager.saveEmissionMode(newMode)
        } catch (e: Exception) { }
    }

    /**
     * Sincroniza el modo local con el ambiente del negocio:
     * "PROD" pasa a producción, cualquier otro valor no vacío a certificación.
     */
    fun syncFromBusiness(environment: String) {
        val normalized = environment.trim().uppercase()
        // Blank input keeps the current mode.
        if (normalized.isEmpty()) return
        changeMode(if (normalized == "PROD") MODE_PROD else MODE_CERT)
    }

    private fun load(): String = try {
        // A blank or unreadable stored mode defaults to certification.
        SessionManager.getEmissionMode().ifBlank { MODE_CERT }
    } catch (e: Exception) { MODE_CERT }
}
