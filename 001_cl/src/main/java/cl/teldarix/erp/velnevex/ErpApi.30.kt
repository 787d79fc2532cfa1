package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.prepareRequest
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.content.TextContent
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {
  suspend fun apiMutation(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    method: String,
    path: String,
    bodyJson: String,
  ) {
    val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
    val client = getHttpClient()
    val response = client.prepareRequest {
      url(apiBaseUrl + path)
      // A blank method defaults to POST. Any other text is passed to HttpMethod.parse as given.
      this.method = HttpMethod.parse(method.ifBlank { "POST" })
      bearerAuth(accessToken)
      // The business header is sent only when an id is given. updateOrderStatus passes "", so it
      // never sends one.
      if (businessId.isNotBlank()) header("x-teldarix-erp-business-id", businessId)
      if (bodyJson.isNotBlank()) setBody(TextContent(bodyJson, ContentType.Application.Json))
    }.execute()

    if (response.status.value !in 200..299) {
      // A DELETE of something that is already gone counts as success.
      if (method.equals("DELETE", ignoreCase = true) && response.status.value == 404) return
      val err = response.body<String>()
      throw ApiException(extractErrorMessage(err))
    }
  }

  suspend fun createOrder(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    customerName: String,
    customerPhone: String,
    shippingAddress: String,
    notes: String,
    paymentMethod: String,
    items: List<OrderItemRequest>,
    linkedTableId: String? = null,
  ): OrderSummary {
    // This id is shared by the local placeholder and the request body. Its form is
    // "local-<millis>-<0..9998>", so two orders in the same millisecond can collide.
    val clientOrderId = "local-${System.currentTimeMillis()}-${(Math.random() * 9999).toInt()}"
    val body = buildJsonObject {
      put("clientOrderId", clientOrderId)
      put("linkedBusinessId", businessId)
      put("customerName", customerName)
      put("customerPhone", customerPhone)
      put("shippingAddress", shippingAddress)
      put("notes", notes)
      put("paymentMethod", paymentMethod)
      // Null optional fields are left out rather than sent as JSON null.
      if (linkedTableId != null) put("linkedTableId", linkedTableId)
      put("items", buildJsonArray {
        for (item in items) {
          add(buildJsonObject {
            put("productName", item.productName)
            put("quantity", item.quantity)
            put("unitPriceCents", item.unitPriceCents)
            put("totalPriceCents", item.totalPriceCents)
            if (item.source != null) put("source", item.source)
            if (item.refId != null) put("refId", item.refId)
          })
        }
      })
    }

    // The first lambda builds and stores a local PENDING placeholder. The second posts the same
    // JSON string handed over here.
    return offlineFallbackOrEnqueue(
      "POST",
      "/platform/erp/orders",
      body.toString(),
      businessId,
      "Pedido KDS (offline)",
      {
        val localOrder = OrderSummary(
          id = clientOrderId,
          customerName = customerName,
          paymentMethod = paymentMethod,
          status = "PENDING",
        )
        LocalPendingOrders.add(localOrder)
        localOrder
      },
      {
        val response = getHttpClient().post(normalizeApiBaseUrl(baseUrl) + "/platform/erp/orders") {
          bearerAuth(accessToken)
          header("x-teldarix-erp-business-id", businessId)
          setBody(TextContent(body.toString(), ContentType.Application.Json))
        }
        // Non-2xx responses throw before the body is decoded as OrderSummary.
        if (response.status.value !in 200..299) throw ApiException(extractErrorMessage(response.body<String>()))
        response.body<OrderSummary>()
      },
    )
  }

  suspend fun updateOrderStatus(baseUrl: String, accessToken: String, orderId: String, status: String) {
    // An order still held in LocalPendingOrders has its status changed locally with no network
    // call, so only orders unknown locally reach the server.
    val localUpdated = LocalPendingOrders.updateStatus(orderId, status)
    if (localUpdated) return

    val body = buildJsonObject {
      put("orderId", orderId)
      put("status", status)
    }
    offlineFallbackOrEnqueue(
      "PATCH",
      "/platform/orders/status",
      body.toString(),
      "",
      "Estado de pedido (offline)",
      { Unit },
      {
        apiMutation(baseUrl, accessToken, "", "PATCH", "/platform/orders/status", body.toString())
      },
    )
  }

}
