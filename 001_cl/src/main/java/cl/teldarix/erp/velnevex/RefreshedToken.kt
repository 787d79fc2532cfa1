package cl.teldarix.erp.velnevex

/**
 * Singleton in-memory del último "refresh": [source] es el token
 * reemplazado y [current] el que lo reemplazó.
 *
 * NO persiste a disco.
 */
internal object RefreshedToken {
    /**
     * While source is null, resolve always returns null, even when current is set.
     */
    var source: String? = null
    var current: String? = null

    /**
     * Devuelve [current] si el [incoming] que recibí coincide con [source];
     * si no, null.
     */
    fun resolve(incoming: String?): String? =
        if (incoming != null && incoming == source) current else null
}
