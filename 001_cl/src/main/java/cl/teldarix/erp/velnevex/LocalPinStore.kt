package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateMapOf

/** Vault de hashes de PIN en memoria (Compose state) y persistido vía SessionManager. */
object LocalPinStore {
    private val cache = mutableStateMapOf<String, String>()

    private fun key(kind: String, id: String) = "pin-$kind-$id"

    /** Guarda el hash (o hashea [plainPin]); no-op si [profileId] es blanco o ya existe (salvo [verified]). */
    fun remember(profileType: String, profileId: String, pinHash: String?, plainPin: String? = null, verified: Boolean = false) {
        val kind = profileType
        val id = profileId
        if (id.isBlank()) return
        // Si ya hay hash conocido y no se pide sobrescribir, no-op.
        if (!verified && cache.containsKey("$kind:$id")) return
        val hash = when {
            !pinHash.isNullOrBlank() -> pinHash
            !plainPin.isNullOrBlank() -> sha256Hex(plainPin)
            else -> return
        }
        cache["$kind:$id"] = hash
        runCatching { SessionManager.saveMapViewState(key(kind, id), hash) } // best-effort
    }

    /** Acepta contra memoria o contra el hash persistido en SessionManager. */
    fun verify(kind: String, id: String, pinInput: String): Boolean {
        val stored = cache["$kind:$id"]
            ?: runCatching { SessionManager.getMapViewState(key(kind, id)) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?.also { cache["$kind:$id"] = it }
        return stored != null && stored.equals(sha256Hex(pinInput), ignoreCase = true)
    }
}
