package cl.teldarix.erp.velnevex

/** Desktop (JVM) target: sin chime, no hace nada. */
fun startMarketplaceChimeLoop() {}

/**
 * Also does nothing; calling it without a prior start has no effect.
 */
fun stopMarketplaceChimeLoop() {}
