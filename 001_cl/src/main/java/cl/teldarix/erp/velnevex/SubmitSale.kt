/*
 * Builds a sale payload from the cart lines, site, payment method, customer details and document
 * type, then suspends and calls onSaleComplete. It must run inside a coroutine, and it reads the
 * MutableState values as they stand at call time.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun submitSale(
    onSaleComplete: () -> Unit,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    site: SiteSummary,
    total: Long,
    selectedPaymentMethod: MutableState<String>,
    customerName: MutableState<String>,
    customerRut: MutableState<String>,
    documentType: MutableState<String>,
) {
    // Each cart line becomes a map of the item id, the quantity and the item's unit price in
    // cents.
    val items = selectedItems.value.map { (item, qty) ->
        mapOf(
            "inventoryItemId" to item.id,
            "quantity" to qty,
            "unitPriceCents" to item.priceCents,
        )
    }
    // Every key is always present except the two customer fields, and the total is passed through
    // as given rather than recomputed from the lines.
    val body =
                                            buildMap<String, Any?> {
                                                put("siteId", site.stableId)
                                                put("items", items)
                                                put(
                                                    "paymentMethod",
                                                    selectedPaymentMethod.value,
                                                )
                                                put("totalCents", total)
                                                // A blank value, including one that is only
                                                // whitespace, leaves the key out rather than storing
                                                // an empty string.
                                                if (customerName.value.isNotBlank()) {
                                                    put(
                                                        "customerName",
                                                        customerName.value,
                                                    )
                                                }
                                                if (customerRut.value.isNotBlank()) {
                                                    put(
                                                        "customerRut",
                                                        customerRut.value,
                                                    )
                                                }
                                                // Only the exact value FACTURA maps to INVOICE; any
                                                // other value, including an empty one, maps to
                                                // RECEIPT.
                                                put(
                                                    "documentType",
                                                    if (documentType.value == "FACTURA")
                                                        "INVOICE"
                                                    else "RECEIPT",
                                                )
                                            }

                                        // Simulated request delay; the body is not sent
                                        delay(800)

                                        // This runs after the delay on the same coroutine and
                                        // receives no data about the sale.
                                        onSaleComplete()
}
