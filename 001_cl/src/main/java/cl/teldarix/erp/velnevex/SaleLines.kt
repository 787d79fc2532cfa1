package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import kotlin.math.roundToLong

// Precios, líneas de venta y lectura de códigos de la venta de mostrador y del consumo interno.

/** Precio unitario: mayorista desde wholesaleMinQty unidades (si hay precio mayorista), si no el normal. */
fun InventoryItemSummary.effectiveUnitPrice(qty: Int): Long =
    if (wholesalePriceCents > 0 && qty >= wholesaleMinQty) wholesalePriceCents else priceCents

/** Total de la línea; en granel qty son gramos, priceCents el precio por kilo y el total se redondea a pesos enteros. */
fun InventoryItemSummary.lineTotalCents(qty: Int): Long =
    if (isGranel) (priceCents * qty / 100000.0).roundToLong() * 100 else effectiveUnitPrice(qty) * qty

/** Línea de venta (createSale) de un artículo de inventario. */
fun inventorySaleLineMap(item: InventoryItemSummary, qty: Int): Map<String, Any?> = mapOf(
    "source" to "inventory",
    "refId" to item.id,
    "name" to item.name,
    "quantity" to if (item.isGranel) qty / 1000.0 else qty.toDouble(),
    "unitPriceCents" to if (item.isGranel) item.priceCents else item.effectiveUnitPrice(qty),
    "unitLabel" to if (item.isGranel) item.weightUnit else item.unit,
    "sku" to item.sku,
    "category" to item.category,
    "lineTotalCents" to item.lineTotalCents(qty),
)

/** Línea de venta de un producto elaborado, con sus opciones. */
fun preparedSaleLineMap(product: PreparedProductSummary, qty: Int): Map<String, Any?> = mapOf(
    "source" to "prepared",
    "refId" to product.id,
    "name" to product.name,
    "quantity" to qty.toDouble(),
    "unitPriceCents" to product.salePriceCents,
    "unitLabel" to product.saleUnit,
    "category" to product.category,
    "optionalIngredientIndexes" to product.selectedOptionalIngredientIndexes,
    "extraIndexes" to product.selectedExtraIndexes,
    "optionSummary" to product.selectedOptionsSummary,
    "lineTotalCents" to product.salePriceCents * qty,
)

/** Línea de venta de un combo. */
fun comboSaleLineMap(combo: ComboSummary, qty: Int): Map<String, Any?> = mapOf(
    "source" to "combo",
    "refId" to combo.id,
    "name" to combo.name,
    "quantity" to qty.toDouble(),
    "unitPriceCents" to combo.priceCents,
    "unitLabel" to "combo",
    "lineTotalCents" to combo.priceCents * qty,
)

/** Precio unitario para el DTE a partir del total de la línea y una cantidad fraccionaria. */
fun dteUnitPriceCents(quantity: Double, lineTotalCents: Long): Long =
    if (quantity > 0) (lineTotalCents / quantity).roundToLong() else lineTotalCents

/** La diferencia entre lo cobrado y la suma de los ítems (descuento/redondeo) va al último ítem. */
fun absorbRoundingIntoLastEmitItem(items: List<EmitSaleItemPayload>, totalCents: Long): List<EmitSaleItemPayload> {
    if (items.isEmpty()) return items
    val diff = totalCents - items.sumOf { (it.cantidad * it.precioUnitarioCents).roundToLong() }
    if (diff == 0L) return items
    val last = items.last()
    val lastTotal = (last.cantidad * last.precioUnitarioCents).roundToLong() + diff
    return items.dropLast(1) + last.copy(precioUnitarioCents = dteUnitPriceCents(last.cantidad, lastTotal))
}

/** Medio de pago en efectivo, sea clave ("EFECTIVO", "cash") o etiqueta ("Efectivo"). */
fun isCashPayment(paymentMethod: String): Boolean =
    paymentMethod.uppercase().let { it.contains("EFECT") || it.contains("CASH") }

/**
 * Busca el código leído en el inventario (código de barras, SKU o código de un empaque) y lo agrega
 * como AddSelectedItemAction; si no existe, muestra el aviso "código no encontrado".
 */
fun walkInBarcodeScan(
    inventory: List<InventoryItemSummary>,
    barcodeInput: MutableState<String>,
    selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
    notFoundBarcode: MutableState<String>,
    showNotFoundDialog: MutableState<Boolean>,
) {
    val code = barcodeInput.value.trim()
    if (code.isEmpty()) return
    val item = inventory.firstOrNull { it.barcode == code || it.sku == code || it.packages.any { p -> p.barcode == code } }
    if (item != null) AddSelectedItemAction(item, selectedItems)()
    else {
        notFoundBarcode.value = code
        showNotFoundDialog.value = true
    }
    barcodeInput.value = ""
}

/** Ítems del DTE de una venta de mostrador, como los arma runWalkInSale (para la cola offline). */
fun walkInEmitItems(
    items: List<Pair<InventoryItemSummary, Int>>,
    products: List<Pair<PreparedProductSummary, Int>>,
    combos: List<Pair<ComboSummary, Int>>,
    totalCents: Long,
): List<EmitSaleItemPayload> = absorbRoundingIntoLastEmitItem(
    items.map { (item, qty) ->
        val cantidad = if (item.isGranel) qty / 1000.0 else qty.toDouble()
        EmitSaleItemPayload(
            item.name, cantidad,
            if (item.isGranel) dteUnitPriceCents(cantidad, item.lineTotalCents(qty)) else item.effectiveUnitPrice(qty),
            unidadMedida = if (item.isGranel) item.weightUnit else "unidad",
        )
    } + products.map { (p, qty) -> EmitSaleItemPayload(p.name, qty.toDouble(), p.salePriceCents, unidadMedida = p.saleUnit) } +
        combos.map { (c, qty) -> EmitSaleItemPayload(c.name, qty.toDouble(), c.priceCents, unidadMedida = "combo") },
    totalCents,
)

/** Totales del carrito: subtotal, descuento de promociones, total redondeado y su ajuste, neto e IVA. */
data class WalkInTotals(val subtotal: Long, val discount: Long, val total: Long, val adjust: Long, val net: Long, val tax: Long)

fun walkInTotals(
    items: List<Pair<InventoryItemSummary, Int>>,
    products: List<Pair<PreparedProductSummary, Int>>,
    combos: List<Pair<ComboSummary, Int>>,
    appliedPromoIds: Set<String>,
    paymentMethod: String,
    salesCfg: SalesConfig?,
): WalkInTotals {
    val subtotal = items.sumOf { (i, q) -> i.lineTotalCents(q) } +
        products.sumOf { (p, q) -> p.salePriceCents * q } + combos.sumOf { (c, q) -> c.priceCents * q }
    // Cada promoción aplicada descuenta en las líneas a las que corresponde (getForProduct); una
    // línea granel cuenta como una unidad al precio de la línea.
    fun promoDiscount(id: String, category: String, unit: Long, qty: Int, cost: Long): Long =
        PromotionStore.getForProduct(id, category).filter { it.id in appliedPromoIds }
            .sumOf { PromotionStore.calculateDiscount(it, unit, qty, cost, paymentMethod) }
    val discount = items.sumOf { (i, q) ->
        if (i.isGranel) promoDiscount(i.id, i.category, i.lineTotalCents(q), 1, 0L)
        else promoDiscount(i.id, i.category, i.effectiveUnitPrice(q), q, i.costCents)
    } + products.sumOf { (p, q) -> promoDiscount(p.id, p.category, p.salePriceCents, q, p.estimatedCostCents) } +
        combos.sumOf { (c, q) -> promoDiscount(c.id, "", c.priceCents, q, 0L) }
    val raw = (subtotal - discount).coerceAtLeast(0L)
    // roundToNearest va en pesos (10 = a la decena), el total en centavos.
    val step = (salesCfg?.roundToNearest ?: 0) * 100L
    val total = if (step > 0) (raw + step / 2) / step * step else raw
    val rate = (salesCfg?.taxRate ?: 19.0) / 100.0
    val net = if (salesCfg?.taxIncluded != false) (total / (1 + rate)).roundToLong() else total
    val tax = if (salesCfg?.taxIncluded != false) total - net else (total * rate).roundToLong()
    return WalkInTotals(subtotal, discount, if (salesCfg?.taxIncluded != false) total else total + tax, total - subtotal, net, tax)
}
