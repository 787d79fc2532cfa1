package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/**
 * Cancels the existing open KDS ticket (if any) and creates a new one
 * containing ONLY the prepared (kitchen) items of [order].
 *
 * On success the table's order is updated with the new KDS order id,
 * marked as submitted, and [onRefresh] is called. On failure it is marked as not submitted, and
 * keeps its earlier KDS order id only if that order's cancel failed.
 */
suspend fun submitPreparedItemsToKitchen(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    table: CanvasTable,
    order: TableOrder,
    tableOrders: MutableState<Map<String, TableOrder>>,
    tid: String,
    onRefresh: () -> Unit,
) {
    // Cancel the previous KDS order if one exists.
    val cancelled = order.kdsOrderId?.let { oldKdsId ->
        runCatching {
            // A failed cancel is swallowed and never stops the new ticket from being created
            // below.
            ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, oldKdsId, "CANCELLED")
        }.isSuccess
    } == true
    // Only items whose source is "prepared" are sent; if none match, the order is still created
    // with an empty item list.
    val preparedItems = order.items
        .filter { it.source == "prepared" }
        .map { item ->
            OrderItemRequest(
                productName                 = item.name,
                quantity                    = item.quantity,
                unitPriceCents              = item.priceCents,
                totalPriceCents             = item.lineTotalCents,
                source                      = "prepared",
                refId                       = item.productId,
                optionalIngredientIndexes   = item.optionalIngredientIndexes,
                extraIndexes                = item.extraIndexes,
                optionSummary               = item.optionSummary,
            )
        }
    // If creation fails, onRefresh is not called.
    runCatching {
        ErpApi.createOrder(
            baseUrl         = apiBaseUrl,
            accessToken     = bootstrap.login.accessToken,
            businessId      = businessId ?: "",
            customerName    = "Mesa ${table.name}",
            customerPhone   = "",
            shippingAddress = "",
            notes           = "Enviado a cocina",
            paymentMethod   = "PENDIENTE",
            items           = preparedItems,
            linkedTableId   = tid,
        )
    }.onSuccess { newOrder ->
        tableOrders.value = tableOrders.value + (
            tid to order.copy(kdsOrderId = newOrder.id, sentToKitchen = true)
        )
        // Runs after the map is replaced, so the refresh sees the new KDS id.
        onRefresh()
    }.onFailure {
        tableOrders.value = tableOrders.value + (tid to order.copy(kdsOrderId = order.kdsOrderId.takeUnless { cancelled }, sentToKitchen = false))
    }
}
