package cl.teldarix.erp.velnevex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Tiempos automáticos del KDS. Persistidos como JSON en SessionManager; expuestos
 * como estado observable para que la UI recomponga al cargar o editar.
 */
object KdsAutoSettings {
    private val json = Json {
        // Stored JSON with fields that KdsAutoTiming lacks still decodes.
        ignoreUnknownKeys = true
        // Every field is written, even ones left at their defaults.
        encodeDefaults = true
    }

    var timing by mutableStateOf(load())
        private set

    fun update(transform: (KdsAutoTiming) -> KdsAutoTiming) {
        // State changes before saving, so a failed save leaves the new value in memory but
        // unsaved.
        timing = transform(timing)
        try {
            SessionManager.saveKdsAutoTiming(json.encodeToString(timing))
        } catch (_: Exception) {
            // noop
        }
    }

    private fun load(): KdsAutoTiming {
        return try {
            val raw = SessionManager.getKdsAutoTiming()
            // A blank or unreadable stored value falls back to the defaults.
            if (raw.isBlank()) KdsAutoTiming() else json.decodeFromString<KdsAutoTiming>(raw)
        } catch (_: Exception) {
            KdsAutoTiming()
        }
    }
}
