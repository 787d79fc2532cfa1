package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.header
import io.ktor.http.HttpHeaders

// Calls that create a sale on the ERP backend from the given lines and delete a table from a business.
object ErpApi {
  /**
   * Returns the backend's response as a map. A line with no "refId" falls back to
   * "inventoryItemId", then to an empty string. Quantity defaults to 1 and unit price to 0 cents,
   * while a missing line total stays null.
   */
  suspend fun createSale(
    baseUrl: String,
    accessToken: String,
    businessId: String,
    documentType: String,
    customerName: String,
    customerRut: String,
    paymentMethod: String,
    salespersonName: String,
    taxRate: Double,
    lines: List<Map<String, Any?>>,
    clientSaleId: String = "",
  ): Map<String, Any?> {
    val normalizedUrl = normalizeApiBaseUrl(baseUrl)
    // Each raw line map becomes a typed sale line, with defaults for missing or mistyped fields.
    val saleLines =
      lines.map { line ->
        SaleLine(
          source = line["source"] as? String ?: "inventory",
          refId = line["refId"] as? String ?: line["inventoryItemId"] as? String ?: "",
          name = line["name"] as? String ?: "",
          quantity = (line["quantity"] as? Number)?.toDouble() ?: 1.0,
          unitPriceCents = (line["unitPriceCents"] as? Number)?.toLong() ?: 0L,
          unitLabel = line["unitLabel"] as? String,
          sku = line["sku"] as? String,
          category = line["category"] as? String,
          optionalIngredientIndexes =
            (line["optionalIngredientIndexes"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() }
              ?: emptyList(),
          extraIndexes =
            (line["extraIndexes"] as? List<*>)?.mapNotNull { (it as? Number)?.toInt() } ?: emptyList(),
          optionSummary = line["optionSummary"] as? String ?: "",
          lineTotalCents = (line["lineTotalCents"] as? Number)?.toLong(),
        )
      }
    // businessId goes both as a call argument and inside the request body, so the two always carry
    // the same value.
    return createSaleInternal(
      baseUrl = normalizedUrl,
      accessToken = accessToken,
      businessId = businessId,
      request =
        SaleRequest(
          businessId = businessId,
          documentType = documentType,
          customerName = customerName,
          customerRut = customerRut,
          paymentMethod = paymentMethod,
          salespersonName = salespersonName,
          taxRate = taxRate,
          lines = saleLines,
          clientSaleId = clientSaleId,
        ),
    )
  }

  suspend fun deleteTable(
    baseUrl: String,
    accessToken: String,
    tableId: String,
    businessId: String,
  ) {
    val normalizedBaseUrl = normalizeApiBaseUrl(baseUrl)
    val client = httpClient
    // The response body is read as text and then discarded, so the call returns nothing.
    client.delete("$normalizedBaseUrl/platform/erp/tables/$tableId") {
      header(HttpHeaders.Authorization, "Bearer $accessToken")
      // The business is identified by this header, not by the URL path.
      header("x-teldarix-erp-business-id", businessId)
    }.body<String>()
  }

}
