package cl.teldarix.erp.velnevex

/**
 * Keeps the last [ErpBootstrap] as a single JSON blob under [KV_KEY],
 * stored through [SessionManager]'s map view state.
 *
 * Failures while saving are ignored; [load] returns null when nothing is
 * stored or the stored data cannot be decoded.
 */
internal object OfflineBootstrapCache {

    /**
     * Changing BootstrapCache's fields can make blobs already stored under this key undecodable;
     * load then returns null instead of throwing.
     */
    private const val KV_KEY = "bootstrap_cache_v1"

    fun save(bootstrap: ErpBootstrap) {
        // Encoding or storage errors are swallowed here, so a failed save never reaches the
        // caller.
        runCatching {
            val cache = BootstrapCache(
                login = bootstrap.login,
                overview = bootstrap.overview,
                sites = bootstrap.sites,
                orders = bootstrap.orders,
                team = bootstrap.team,
                businesses = bootstrap.businesses,
                preparedProducts = bootstrap.preparedProducts,
                promotions = bootstrap.promotions,
                combos = bootstrap.combos,
                reservations = bootstrap.reservations,
            )
            val json = offlineJson.encodeToString(BootstrapCache.serializer(), cache)
            SessionManager.saveMapViewState(KV_KEY, json)
        }
    }

    fun load(): ErpBootstrap? {
        // getOrNull turns any read or decode failure into null.
        return runCatching {
            val json = SessionManager.getMapViewState(KV_KEY)
            // This return leaves load directly; a blank stored value means nothing was saved.
            if (json.isBlank()) return null
            val cache = offlineJson.decodeFromString(BootstrapCache.serializer(), json)
            ErpBootstrap(
                login = cache.login,
                overview = cache.overview,
                sites = cache.sites,
                orders = cache.orders,
                team = cache.team,
                businesses = cache.businesses,
                preparedProducts = cache.preparedProducts,
                promotions = cache.promotions,
                combos = cache.combos,
                reservations = cache.reservations,
            )
        }.getOrNull()
    }
}
