/*
 * Keeps the desktop client's login session, navigation position, per-business scan drafts and
 * cash-register names, printing, emission, KDS and UI preferences, map view state and favourite
 * products as small text files in the user's home directory. Records with several fields are
 * joined with '|' (favourites with ',') and split again on read. Every public method catches I/O
 * errors, so reads fall back to null, "" or an empty set and writes fail silently. clearSession
 * removes the session, the navigation state and every bulk scan draft, while caja names,
 * preferences, map state and favourites remain. Only the session file and the map state files go
 * through writePrivate's owner-only permissions.
 */
package cl.teldarix.erp.velnevex

object SessionManager {
    private val sessionFile = java.io.File(System.getProperty("user.home"), ".velnevex_session")
    private val navFile = java.io.File(System.getProperty("user.home"), ".velnevex_nav")
    private const val bulkScanDraftPrefix = ".velnevex_bulk_scan_"
    private val cajaFile = java.io.File(System.getProperty("user.home"), ".velnevex_caja")
    private val printFile = java.io.File(System.getProperty("user.home"), ".velnevex_print")
    private val emissionModeFile = java.io.File(System.getProperty("user.home"), ".velnevex_emode")
    private val kdsAutoFile = java.io.File(System.getProperty("user.home"), ".velnevex_kdsauto")
    private val uiPrefsFile = java.io.File(System.getProperty("user.home"), ".velnevex_ui")
    private val mapStateDir = java.io.File(System.getProperty("user.home"), ".velnevex_state")
    private val legacyMapStateFile = java.io.File(System.getProperty("user.home"), ".velnevex_mapview")
    private val favoritesFile = java.io.File(System.getProperty("user.home"), ".velnevex_favs")

    /**
     * The fields are joined without escaping, so email and accessToken must not contain '|'.
     * getLoginData takes the first two fields as they are and treats the last field as apiBaseUrl.
     */
    fun saveLoginData(email: String, accessToken: String, userData: String, apiBaseUrl: String = "") {
        try {
            val data = "$email|$accessToken|$userData|$apiBaseUrl"
            writePrivate(sessionFile, data)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // Escribe el archivo y deja lectura/escritura solo al propietario donde el sistema lo
    // permita. Un fallo al cambiar los permisos se ignora.
    private fun writePrivate(file: java.io.File, data: String) {
        file.writeText(data)
        runCatching {
            // Each permission is first cleared for everyone (ownerOnly=false) and then granted
            // back with ownerOnly=true, which leaves read and write access to the owner alone.
            file.setReadable(false, false); file.setReadable(true, true)
            file.setWritable(false, false); file.setWritable(true, true)
        }
    }

    fun getLoginData(): LoginSessionData? {
        return try {
            if (sessionFile.exists()) {
                val data = sessionFile.readText()
                // Example: saveLoginData("a", "t", "u|v") writes "a|t|u|v|", which splits into [a,
                // t, u, v, ""]. That gives userData "u|v" and apiBaseUrl "", because the empty
                // default still adds a trailing field.
                val parts = data.split("|")
                // Fewer than three fields means no session, so null. apiBaseUrl is the last field,
                // set only when there are four or more; userData is what lies between.
                if (parts.size >= 3) LoginSessionData(parts[0], parts[1], parts.subList(2, if (parts.size >= 4) parts.size - 1 else parts.size).joinToString("|"), if (parts.size >= 4) parts[parts.size - 1] else "") else null
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Logging out also drops the navigation state and all bulk drafts, so the next login does not
     * restore another user's position or scans.
     */
    fun clearSession() {
        try {
            if (sessionFile.exists()) {
                sessionFile.delete()
            }
            if (navFile.exists()) {
                navFile.delete()
            }
            // Limpia borradores de escaneo masivo pendientes de todos los negocios.
            java.io.File(System.getProperty("user.home"))
                .listFiles()
                ?.filter { it.name.startsWith(bulkScanDraftPrefix) }
                ?.forEach { it.delete() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Reads and parses the session file on every call. It is true whenever three or more fields
     * exist, and the token itself is never checked.
     */
    fun isLoggedIn(): Boolean {
        return getLoginData() != null
    }

    fun saveNavigationState(
        businessId: String?,
        salespersonId: String?,
        gerenciaStep: Int,
        gerenciaMode: Boolean
    ) {
        try {
            // Null ids are stored as empty fields. For example, (null, "s1", 2, true) becomes
            // "|s1|2|true", and getNavigationState turns the blank field back into null.
            val data = listOf(
                businessId.orEmpty(),
                salespersonId.orEmpty(),
                gerenciaStep.toString(),
                gerenciaMode.toString()
            ).joinToString("|")
            navFile.writeText(data)
        } catch (_: Exception) {
        }
    }

    fun getNavigationState(): NavigationState? {
        return try {
            if (!navFile.exists()) {
                null
            } else {
                val parts = navFile.readText().split("|")
                // Fewer than four fields gives null. A step that is not a number reads as 0, and a
                // mode other than exactly "true" or "false" reads as false.
                if (parts.size >= 4) {
                    NavigationState(
                        businessId = parts[0].ifBlank { null },
                        salespersonId = parts[1].ifBlank { null },
                        gerenciaStep = parts[2].toIntOrNull() ?: 0,
                        gerenciaMode = parts[3].toBooleanStrictOrNull() ?: false
                    )
                } else {
                    null
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    fun clearNavigationState() {
        try {
            if (navFile.exists()) {
                navFile.delete()
            }
        } catch (_: Exception) {
        }
    }

    /**
     * The name is the shared prefix plus businessId, which is what lets clearSession find every
     * draft by prefix.
     */
    private fun bulkScanDraftFile(businessId: String): java.io.File =
        java.io.File(System.getProperty("user.home"), "$bulkScanDraftPrefix$businessId")

    fun saveBulkScanDraft(businessId: String, value: String) {
        try {
            bulkScanDraftFile(businessId).writeText(value)
        } catch (_: Exception) {
        }
    }

    fun getBulkScanDraft(businessId: String): String {
        return try {
            bulkScanDraftFile(businessId).takeIf { it.exists() }?.readText().orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    fun clearBulkScanDraft(businessId: String) {
        try {
            bulkScanDraftFile(businessId).takeIf { it.exists() }?.delete()
        } catch (_: Exception) {
        }
    }

    /**
     * A null or blank businessId shares the single general caja file.
     */
    private fun cajaFileFor(businessId: String?): java.io.File =
        if (businessId.isNullOrBlank()) cajaFile
        else java.io.File(System.getProperty("user.home"), ".velnevex_caja_$businessId")

    // Nombre de caja, en un archivo aparte por negocio (businessId); sin negocio se usa el
    // archivo general.
    fun saveCajaName(cajaName: String, businessId: String? = null) {
        try { cajaFileFor(businessId).writeText(cajaName) }
        catch (_: Exception) {}
    }

    fun getCajaName(businessId: String? = null): String {
        return try {
            // Trimmed on read, so whitespace saved around the name is lost.
            cajaFileFor(businessId).takeIf { it.exists() }?.readText()?.trim().orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    // Ajustes de impresión, guardados tal cual en su propio archivo. "" = no guardado.
    fun savePrintSettings(value: String) {
        try {
            printFile.writeText(value)
        } catch (_: Exception) {
        }
    }

    fun getPrintSettings(): String {
        return try {
            // Returned untrimmed, unlike the emission mode and UI preferences.
            if (printFile.exists()) printFile.readText() else ""
        } catch (_: Exception) {
            ""
        }
    }

    // Modo de emisión. "" = no guardado.
    fun saveEmissionMode(value: String) {
        try {
            emissionModeFile.writeText(value)
        } catch (_: Exception) {
        }
    }

    fun getEmissionMode(): String {
        return try {
            if (emissionModeFile.exists()) emissionModeFile.readText().trim() else ""
        } catch (_: Exception) {
            ""
        }
    }

    // Temporizadores de KDS. "" = no guardado.
    fun saveKdsAutoTiming(value: String) {
        try {
            kdsAutoFile.writeText(value)
        } catch (_: Exception) {
        }
    }

    fun getKdsAutoTiming(): String {
        return try {
            // Returned untrimmed, byte for byte as saved.
            if (kdsAutoFile.exists()) kdsAutoFile.readText() else ""
        } catch (_: Exception) {
            ""
        }
    }

    // Preferencias de UI. "" = no guardado.
    fun saveUiPreferences(value: String) {
        try {
            uiPrefsFile.writeText(value)
        } catch (_: Exception) {
        }
    }

    fun getUiPreferences(): String {
        return try {
            if (uiPrefsFile.exists()) uiPrefsFile.readText().trim() else ""
        } catch (_: Exception) {
            ""
        }
    }

    // Estado de vista del mapa, un archivo por clave (los caracteres no seguros del nombre se
    // cambian por '_'). Si no existe, se busca la línea `clave|datos` en el archivo central antiguo.
    private fun mapStateFileFor(key: String) = java.io.File(mapStateDir, key.replace(Regex("[^A-Za-z0-9._-]"), "_"))

    fun saveMapViewState(key: String, value: String) {
        try {
            // The directory is created first because writing a file into a missing directory
            // throws.
            if (!mapStateDir.exists()) mapStateDir.mkdirs()
            writePrivate(mapStateFileFor(key), value)
        } catch (_: Exception) {}
    }

    fun getMapViewState(key: String): String {
        return try {
            // Example: the key "map/a b" maps to the file name "map_a_b".
            val f = mapStateFileFor(key)
            if (f.exists()) f.readText()
            else if (legacyMapStateFile.exists())
                // The legacy lookup uses the raw key, not the sanitized name. The first matching
                // line wins, and everything after its first '|' is returned. Saves never write to
                // the legacy file, so a new per-key file hides the old line from then on.
                legacyMapStateFile.readLines().firstOrNull { it.startsWith("$key|") }?.substringAfter('|').orEmpty()
            else ""
        } catch (_: Exception) {
            ""
        }
    }

    // Ruta absoluta de la carpeta de estado (.velnevex_state); la crea si falta.
    fun appDataDir(): String = try {
        if (!mapStateDir.exists()) mapStateDir.mkdirs()
        mapStateDir.absolutePath
    } catch (_: Exception) { "" }

    fun getFavoriteProductIds(): Set<String> {
        return try {
            // Blank entries are dropped, so an empty file or a trailing comma yields no empty id.
            if (!favoritesFile.exists()) emptySet()
            else favoritesFile.readText().split(",").filter { it.isNotBlank() }.toSet()
        } catch (e: Exception) {
            emptySet()
        }
    }

    /**
     * Reads the current set, flips the id's membership and rewrites the whole file. For example,
     * "p1,p2" with toggle("p1") becomes "p2". Removing the last id writes an empty file, which
     * reads back as an empty set.
     */
    fun toggleFavoriteProduct(productId: String) {
        val currentIds = getFavoriteProductIds().toMutableSet()
        if (currentIds.contains(productId)) {
            currentIds.remove(productId)
        } else {
            currentIds.add(productId)
        }
        try {
            favoritesFile.writeText(currentIds.joinToString(","))
        } catch (e: Exception) {
        }
    }
}
