/*
 * Marks a table's kitchen order as cancelled on the server and discards any failure, including a
 * null kdsOrderId.
 */
package cl.teldarix.erp.velnevex

internal suspend fun cancelKdsOrder(apiBaseUrl: String, bootstrap: ErpBootstrap, existingOrder: TableOrder) {
    runCatching { ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, existingOrder.kdsOrderId!!, "CANCELLED") }
}
