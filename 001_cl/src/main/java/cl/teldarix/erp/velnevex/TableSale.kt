/*
 * Charges a table: it builds sale lines according to the mode, then creates a BOLETA sale through
 * the ERP API, or queues it in the outbox when the failure is an offline one. After the sale is
 * created or queued, it prints an internal receipt (only if a BOLETA printer address resolves) and
 * opens the cash drawer for cash payments. It then drops the orders of every table grouped with
 * tid, marks those tables BILLED locally and asks the server to reset them. Errors in printing and
 * in the server updates are swallowed, so they never undo a charge.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal suspend fun runTableSale(
  mode: String,
  customCents: Long,
  order: TableOrder?,
  localTables: MutableState<List<CanvasTable>>,
  tid: String,
  apiBaseUrl: String,
  bootstrap: ErpBootstrap,
  businessId: String?,
  customerName: String,
  payMethod: String,
  businessName: String,
  tableOrders: MutableState<Map<String, TableOrder>>,
) {
  // "amount" uses the typed value; every other mode takes the order subtotal, or 0 when there is
  // no order.
  val totalCents = if (mode == "amount") customCents else (order?.subtotalCents ?: 0L)
  // "dish" emits one line per order item, and a null order gives no lines. The other modes emit a
  // single line priced at totalCents.
  val saleLines: List<Map<String, Any>> = if (mode == "dish") {
    order?.items?.map {
      mapOf("source" to "discount", "name" to it.name, "quantity" to it.quantity, "unitPriceCents" to it.priceCents)
    } ?: emptyList()
  } else if (mode == "person") {
    // An unknown tid leaves the name empty.
    val tn = localTables.value.find { it.id == tid }?.name.orEmpty()
    listOf(mapOf("source" to "discount", "name" to "Consumo mesa $tn", "quantity" to 1, "unitPriceCents" to totalCents))
  } else {
    listOf(mapOf("source" to "discount", "name" to "Cobro manual", "quantity" to 1, "unitPriceCents" to totalCents))
  }
  // Only offline failures are recovered, with a fresh client id and an empty map as the result;
  // any other error stays a failure.
  val createResult = runCatching {
    ErpApi.createSale(
      baseUrl = apiBaseUrl,
      accessToken = bootstrap.login.accessToken,
      businessId = businessId.orEmpty(),
      documentType = "BOLETA",
      customerName = customerName.ifBlank { "Cliente" },
      customerRut = "",
      paymentMethod = payMethod,
      salespersonName = "",
      taxRate = 0.19,
      lines = saleLines,
    )
  }.recoverCatching { e ->
    // Offline failures are queued for later sync instead of failing the charge.
    if (!isOfflineFailure(e)) throw e
    enqueueOfflineSale(
      businessId = businessId.orEmpty(),
      documentType = "BOLETA",
      boletaType = "AFECTA",
      customerName = customerName.ifBlank { "Cliente" },
      customerRut = "",
      paymentMethod = payMethod,
      salespersonName = "",
      taxRate = 0.19,
      lines = saleLines,
      clientSaleId = OutboxStore.newId(),
      emitIntent = false,
      emitAmbiente = "",
      emitItems = emptyList(),
      label = "Cobro de mesa (offline)",
    )
    emptyMap<String, Any?>()
  }
  // A failure is rethrown to the caller, so tables and orders stay untouched.
  createResult.onFailure { throw it }.onSuccess {
    val tableName = localTables.value.find { it.id == tid }?.name ?: "Mesa"
    val now = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date())
    val cajeroName = bootstrap.login.user.name?.takeIf { it.isNotBlank() } ?: bootstrap.login.user.email

    // Print and drawer errors are ignored here because the sale already exists.
    runCatching {
      val addr = PrintJobs.resolveAddress(PrintJobType.BOLETA)
      if (addr != null) {
        // The 19% tax is backed out of the gross total: 11900 gives a subtotal of 10000 and tax of
        // 1900. Each line total is its unit price times its quantity.
        PrintJobs.printBoleta(
          ReceiptPrinter.ReceiptData(
            businessName = businessName.ifBlank { "Negocio" },
            siteName = "",
            companyRut = "",
            documentType = "DOCUMENTO INTERNO - $tableName",
            customerName = customerName.ifBlank { "Cliente" },
            paymentMethod = payMethod,
            salespersonName = cajeroName,
            lines = saleLines.map { l ->
              ReceiptPrinter.ReceiptLine(
                name = (l["name"] as? String).orEmpty(),
                quantity = ((l["quantity"] as? Int) ?: 1).toDouble(),
                unitPriceCents = (l["unitPriceCents"] as? Long) ?: 0L,
                totalCents = ((l["unitPriceCents"] as? Long) ?: 0L) * ((l["quantity"] as? Int) ?: 1),
              )
            },
            subtotalCents = (totalCents / 1.19).toLong(),
            taxCents = totalCents - (totalCents / 1.19).toLong(),
            totalCents = totalCents,
            timestamp = now,
            footerText = bootstrap.overview.salesConfig?.receiptFooter ?: "",
            cajaName = SessionManager.getCajaName(businessId),
          ),
        )
      }
      if (isCashPayment(payMethod)) {
        PrintJobs.openCashDrawer()
      }
    }

    // These are the ids that groupIdsFor returns for tid, so grouped tables are settled together.
    val chargedIds = groupIdsFor(localTables, tid)
    tableOrders.value = tableOrders.value.filterKeys { it !in chargedIds }
    localTables.value = localTables.value.map { if (it.id in chargedIds) it.copy(status = TableStatus.BILLED, selected = false) else it }
    // Each update runs in its own runCatching, so one failed table does not stop the others.
    chargedIds.forEach { id ->
      runCatching {
        ErpApi.updateTable(apiBaseUrl, bootstrap.login.accessToken, id, businessId.orEmpty(), mapOf("status" to "AVAILABLE", "currentOrderId" to ""))
      }
    }
    // This runs only when the order carries a kitchen order id.
    order?.kdsOrderId?.let { ordId ->
      runCatching { ErpApi.updateOrderStatus(apiBaseUrl, bootstrap.login.accessToken, ordId, "FULFILLED") }
    }
  }
}
