package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private suspend fun sendOrderToKitchen(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    kdsOrder: TableOrder,
    businessId: String?,
    zone: KdsZoneConfig,
    kdsTid: String,
    localTables: MutableState<List<CanvasTable>>,
    onRefresh: () -> Unit,
    tableOrders: MutableState<Map<String, TableOrder>>
) {
    // Cancel the previous kitchen order, ignoring any failure
    kdsOrder.kdsOrderId?.let { oldId ->
        runCatching {
            // Cancelling the old order comes before creating the new one. A failed cancel is
            // ignored, so sending continues.
            ErpApi.updateOrderStatus(
                apiBaseUrl,
                bootstrap.login.accessToken,
                oldId,
                "CANCELLED"
            )
        }
    }
    // Only "prepared" items go to the kitchen. An empty list is still sent.
    val kdsItems = kdsOrder.items
        .filter { it.source == "prepared" }
        .map { item ->
            OrderItemRequest(
                item.name,
                item.quantity,
                item.priceCents,
                item.lineTotalCents,
                "prepared",
                item.productId,
                item.optionalIngredientIndexes,
                item.extraIndexes,
                item.optionSummary
            )
        }
    // On failure tableOrders is left unchanged, still holding the previous kdsOrderId.
    runCatching {
        // If no local table matches kdsTid, the title is just "Mesa ".
        ErpApi.createOrder(
            apiBaseUrl,
            bootstrap.login.accessToken,
            businessId.orEmpty(),
            "Mesa ${localTables.value.firstOrNull { it.id == kdsTid }?.name.orEmpty()}",
            "",
            "",
            "Enviado a cocina [${zone.name}]",
            "PENDIENTE",
            kdsItems,
            kdsTid
        )
    }.onSuccess { createdOrder ->
        tableOrders.value = tableOrders.value + (
            kdsTid to kdsOrder.copy(kdsOrderId = createdOrder.id, sentToKitchen = true)
        )
        onRefresh()
    }
}
