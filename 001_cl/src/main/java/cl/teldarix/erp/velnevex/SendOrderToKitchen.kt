/*
 * Sends a table's prepared items to the kitchen display, through three overloads that share one
 * sequence. First, any earlier kitchen order is cancelled, and the code records whether that
 * cancel call succeeded. Then a new order named after the table is created with payment
 * "PENDIENTE". On success, the shared tableOrders map stores a copy of the order with the new id,
 * marked as sent, and onRefresh is called. On failure, the copy is stored as unsent, and the old
 * id is kept only if its cancel failed.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun sendOrderToKitchen(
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
    val cancelled = order.kdsOrderId?.let { oldId ->
        runCatching { ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, oldId, "CANCELLED") }.isSuccess
    } == true

    // Only items whose source is "prepared" go to the kitchen; if there are none, createOrder
    // still runs with an empty item list.
    val preparedItems = order.items.filter { it.source == "prepared" }
    val kdsItems = preparedItems.map {
        OrderItemRequest(
            productName = it.name, quantity = it.quantity, unitPriceCents = it.priceCents,
            totalPriceCents = it.lineTotalCents, source = "prepared", refId = it.productId,
            optionalIngredientIndexes = it.optionalIngredientIndexes,
            extraIndexes = it.extraIndexes, optionSummary = it.optionSummary,
        )
    }
    // Only the first configured zone's name goes into the notes; with no zones, the note has no
    // bracketed suffix.
    val zoneName = kdsZones.value.firstOrNull()?.name
    runCatching {
        // The customer name is "Mesa " plus the root table's name, or just "Mesa " if rootTid is
        // not in localTables.
        ErpApi.createOrder(
            apiBaseUrl, bootstrap.login.accessToken, businessId ?: "",
            "Mesa ${localTables.value.find { it.id == rootTid }?.name ?: ""}", "", "",
            if (zoneName != null) "Enviado a cocina [$zoneName]" else "Enviado a cocina",
            "PENDIENTE", kdsItems, rootTid
        )
    }.onSuccess { apiOrder ->
        val newMap = tableOrders.value.filterKeys { it !in groupIdsFor(localTables, rootTid) } +
                (rootTid to order.copy(kdsOrderId = apiOrder.id, sentToKitchen = true))
        // Every key returned by groupIdsFor for rootTid is removed before the sent order is stored
        // under rootTid, so the group's orders collapse into that one entry.
        tableOrders.value = newMap
        // onRefresh runs only after tableOrders already holds the new kitchen id.
        onRefresh()
    }.onFailure {
        // The order is not in the kitchen: a cancelled ticket is no longer referenced.
        tableOrders.value = tableOrders.value + (rootTid to order.copy(kdsOrderId = order.kdsOrderId.takeUnless { cancelled }, sentToKitchen = false))
    }
}

/**
 * This overload sends to an explicitly chosen zone and keys the result under kdsTid. Unlike the
 * other two overloads, it replaces only that single entry and leaves the rest of the table group's
 * orders in place.
 */
internal suspend fun sendOrderToKitchen(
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
    val cancelled = kdsOrder.kdsOrderId?.let { oldId ->
        runCatching {
            // cancelled is true only when an old id existed and this call returned without
            // throwing; with no old id, it is false.
            ErpApi.updateOrderStatus(
                apiBaseUrl,
                bootstrap.login.accessToken,
                oldId,
                "CANCELLED"
            )
        }.isSuccess
    } == true
    // These arguments are positional, so their order must match OrderItemRequest's constructor,
    // which the first overload fills by name in the same order.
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
    // On failure the table's order is marked unsent and keeps the previous kdsOrderId only if its
    // cancel failed.
    runCatching {
        // The zone's name is always added to the notes in brackets, whatever zones are configured
        // elsewhere.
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
    }.onFailure {
        // For example, if old id A was cancelled successfully, the entry keeps a null kdsOrderId.
        // If that cancel threw, A is kept so that the next send tries to cancel it again.
        tableOrders.value = tableOrders.value + (kdsTid to kdsOrder.copy(kdsOrderId = kdsOrder.kdsOrderId.takeUnless { cancelled }, sentToKitchen = false))
    }
}

/**
 * This is the public overload with no zone: the notes are plain "Enviado a cocina", and the result
 * is keyed under tid after the table group's entries are cleared.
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
    val cancelled = order.kdsOrderId?.let { oldId ->
        runCatching {
            ErpApi.updateOrderStatus(
                baseUrl = apiBaseUrl,
                accessToken = bootstrap.login.accessToken,
                orderId = oldId,
                status = "CANCELLED"
            )
        }.isSuccess
    } == true
    val preparedItems = order.items.filter { it.source == "prepared" }
    val kdsItems = preparedItems.map { item ->
        OrderItemRequest(
            productName = item.name,
            quantity = item.quantity,
            unitPriceCents = item.priceCents,
            totalPriceCents = item.lineTotalCents,
            source = "prepared",
            refId = item.productId,
            optionalIngredientIndexes = item.optionalIngredientIndexes,
            extraIndexes = item.extraIndexes,
            optionSummary = item.optionSummary
        )
    }
    // If creation throws, onRefresh is not called and the table's order is marked unsent, keeping
    // the previous kdsOrderId only if its cancel failed.
    val kdsResult = runCatching {
        ErpApi.createOrder(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            businessId = businessId.orEmpty(),
            customerName = "Mesa ${localTables.value.firstOrNull { it.id == tid }?.name.orEmpty()}",
            customerPhone = "",
            shippingAddress = "",
            notes = "Enviado a cocina",
            paymentMethod = "PENDIENTE",
            items = kdsItems,
            linkedTableId = tid
        )
    }
    // Drop the orders of the whole table group and keep a single one under this table
    kdsResult.onSuccess { created ->
        val updated = tableOrders.value.filterKeys { it !in groupIdsFor(localTables, tid) } + (tid to order.copy(kdsOrderId = created.id, sentToKitchen = true))
        tableOrders.value = updated
        onRefresh()
    }.onFailure {
        // Only tid's entry is overwritten here; the group's other entries are removed only when
        // the send succeeds.
        tableOrders.value = tableOrders.value + (tid to order.copy(kdsOrderId = order.kdsOrderId.takeUnless { cancelled }, sentToKitchen = false))
    }
}
