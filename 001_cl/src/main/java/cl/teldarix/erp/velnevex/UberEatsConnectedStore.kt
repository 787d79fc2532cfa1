package cl.teldarix.erp.velnevex

/**
 * Tienda conectada a una cuenta Uber, con su estado de integración.
 */
data class UberEatsConnectedStore(
    val storeId: String,
    val name: String,
    val integrationStatus: String,
)
