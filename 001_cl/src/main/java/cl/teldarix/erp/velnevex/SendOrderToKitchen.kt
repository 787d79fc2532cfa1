package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * A failed cancel of the earlier kitchen order is ignored, and the new order is still sent.
 */
private suspend fun sendOrderToKitchen(
    order: TableOrder,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    kdsZones: MutableState<List<KdsZoneConfig>>,
    businessId: String?,
    rootTid: String,
    localTables: MutableState<List<CanvasTable>>,
    onRefresh: () -> Unit,
    tableOrders: MutableState<Map<String, TableOrder>>
) {
    // Cancel the kitchen order sent earlier before sending the replacement
    order.kdsOrderId?.let { oldId ->
        runCatching { ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, oldId, "CANCELLED") }
    }

    // Only items whose source is "prepared" go to the kitchen.
    val preparedItems = order.items.filter { it.source == "prepared" }
    val kdsItems = preparedItems.map {
        OrderItemRequest(
            name = it.name, quantity = it.quantity, priceCents = it.priceCents,
            lineTotalCents = it.lineTotalCents, source = "prepared", productId = it.productId,
            optionalIngredientIndexes = it.optionalIngredientIndexes,
            extraIndexes = it.extraIndexes, optionSummary = it.optionSummary,
        )
    }
    // Only the first configured zone labels the order. With no zones, the note carries no zone
    // tag.
    val zoneName = kdsZones.value.firstOrNull()?.name
    runCatching {
        ErpApi.createOrder(
            apiBaseUrl, bootstrap.login.accessToken, businessId ?: "",
            "Mesa ${localTables.value.find { it.id == rootTid }?.name ?: ""}", "", "",
            if (zoneName != null) "Enviado a cocina [$zoneName]" else "Enviado a cocina",
            "PENDIENTE", kdsItems, rootTid
        )
    }.onSuccess { apiOrder ->
        val newMap = tableOrders.value.filterKeys { it !in groupIdsFor(localTables, rootTid) } +
                (rootTid to order.copy(kdsOrderId = apiOrder.id, sentToKitchen = true))
        // Entries of every table grouped with rootTid are dropped, so the order is stored once,
        // under rootTid.
        tableOrders.setValue(newMap)
        onRefresh()
    }
}
