package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Replaces any kitchen order this table already has with a new one holding only its prepared
 * items, then stores the result for the table.
 */
suspend fun sendOrderToKitchen(
    order: TableOrder,
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    tid: String,
    localTables: MutableState<List<CanvasTable>>,
    onRefresh: () -> Unit,
    tableOrders: MutableState<Map<String, TableOrder>>
) {
    // Cancel the previous kitchen order before sending a new one; failures are ignored
    order.kdsOrderId?.let { oldId ->
        runCatching {
            ErpApi.updateOrderStatus(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                orderId = oldId,
                status = "CANCELLED"
            )
        }
    }
    // Only items with source "prepared" are sent to the kitchen; an order with none still creates
    // an empty kitchen order.
    val preparedItems = order.items.filter { it.source == "prepared" }
    val kdsItems = preparedItems.map { item ->
        OrderItemRequest(
            productName = item.name,
            quantity = item.quantity,
            unitPriceCents = item.priceCents,
            lineTotalCents = item.lineTotalCents,
            source = "prepared",
            productId = item.productId,
            optionalIngredientIndexes = item.optionalIngredientIndexes,
            extraIndexes = item.extraIndexes,
            optionSummary = item.optionSummary
        )
    }
    // If creation throws, tableOrders stays as it was and onRefresh is not called.
    val kdsResult = runCatching {
        // The guest name falls back to "Mesa " with no name when tid is not in localTables; a null
        // businessId is sent as an empty string.
        ErpApi.createOrder(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            businessId = businessId.orEmpty(),
            guestName = "Mesa ${localTables.value.firstOrNull { it.id == tid }?.name.orEmpty()}",
            phone = "",
            address = "",
            notes = "Enviado a cocina",
            status = "PENDIENTE",
            items = kdsItems,
            tableId = tid
        )
    }
    // Drop the orders of the whole table group and keep a single one under this table
    kdsResult.onSuccess { created ->
        val updated = tableOrders.value.filterKeys { it !in groupIdsFor(localTables, tid) } + (tid to order.copy(kdsOrderId = created.id, sentToKitchen = true))
        tableOrders.value = updated
        onRefresh()
    }
}
