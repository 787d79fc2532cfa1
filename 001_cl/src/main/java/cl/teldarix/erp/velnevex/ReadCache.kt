/*
 * Saves and reloads raw JSON under prefixed keys through SessionManager and swallows failures, so
 * blank or failed loads return null.
 */
package cl.teldarix.erp.velnevex

object ReadCache {
    private const val PREFIX = "read-cache-"

    private fun fileKey(key: String) = PREFIX + key

    fun save(key: String, rawJson: String) {
        runCatching { SessionManager.saveMapViewState(fileKey(key), rawJson) }
    }

    fun load(key: String): String? =
        runCatching { SessionManager.getMapViewState(fileKey(key)) }
            .getOrNull()?.takeIf { it.isNotBlank() }
}
