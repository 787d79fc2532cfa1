package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters

/** Catálogo de informes, agrupado. Se calculan desde los datos cargados (no hay endpoint de informes). */
internal val reportCatalog = listOf(
    ReportDef("sales_by_day", "Ventas por día", "Ventas"),
    ReportDef("sales_by_payment", "Ventas por medio de pago", "Ventas"),
    ReportDef("sales_by_seller", "Ventas por vendedor", "Ventas"),
    ReportDef("top_products", "Productos más vendidos", "Ventas"),
    ReportDef("workdays", "Jornadas", "Operación"),
    ReportDef("attendance", "Asistencia", "Operación"),
    ReportDef("cash_movements", "Movimientos de caja", "Operación"),
    ReportDef("low_stock", "Stock bajo", "Inventario"),
)

/** Estados de venta que no cuentan en los totales. */
private val VOID_SALE_STATUSES = setOf("VOIDED", "CANCELLED")

private val dayFormat = DateTimeFormatter.ofPattern("dd/MM/yyyy")

/** Día local de una fecha ISO-8601 (con zona o fecha sola); null si no es fecha. */
internal fun isoLocalDate(iso: String?, zone: ZoneId = ZoneId.systemDefault()): LocalDate? {
    if (iso.isNullOrBlank()) return null
    return runCatching { OffsetDateTime.parse(iso).atZoneSameInstant(zone).toLocalDate() }
        .recoverCatching { Instant.parse(iso).atZone(zone).toLocalDate() }
        .recoverCatching { LocalDate.parse(iso.take(10)) }
        .getOrNull()
}

/** Días primero y último (inclusive) del periodo; null = sin límite. RANGO usa [from] y [to]. */
internal fun reportInterval(range: ReportRange, today: LocalDate, from: LocalDate? = null, to: LocalDate? = null): Pair<LocalDate?, LocalDate?> =
    when (range) {
        ReportRange.HOY -> today to today
        ReportRange.AYER -> today.minusDays(1) to today.minusDays(1)
        ReportRange.SEMANA -> today.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)) to today
        ReportRange.MES -> today.withDayOfMonth(1) to today
        ReportRange.ANIO -> today.withDayOfYear(1) to today
        ReportRange.RANGO -> from to to
        ReportRange.TODO -> null to null
    }

private fun inInterval(day: LocalDate?, interval: Pair<LocalDate?, LocalDate?>): Boolean {
    val (first, last) = interval
    if (first == null && last == null) return true
    if (day == null) return false
    return (first == null || !day.isBefore(first)) && (last == null || !day.isAfter(last))
}

/** Arma el informe [def] para el periodo [interval] con los datos de [bootstrap]. */
internal fun buildReport(def: ReportDef, interval: Pair<LocalDate?, LocalDate?>, bootstrap: ErpBootstrap): ReportOutput {
    val overview = bootstrap.overview
    val sales = overview.recentSales
        .filter { it.status.uppercase() !in VOID_SALE_STATUSES && inInterval(isoLocalDate(it.createdAt), interval) }
    val salesTotal = sales.sumOf { it.totalCents }
    fun salesKpis() = listOf(
        ReportKpi("Total vendido", formatCurrency(salesTotal)),
        ReportKpi("Ventas", sales.size.toString()),
        ReportKpi("Ticket promedio", formatCurrency(if (sales.isEmpty()) 0 else salesTotal / sales.size)),
    )
    fun grouped(key: (RecentSaleSummary) -> String, label: String): ReportOutput {
        val rows = sales.groupBy(key).entries
            .sortedByDescending { e -> e.value.sumOf { it.totalCents } }
            .map { (name, list) ->
                val total = list.sumOf { it.totalCents }
                val share = if (salesTotal == 0L) 0 else (total * 100 / salesTotal)
                listOf(name, list.size.toString(), formatCurrency(total), "$share%")
            }
        return ReportOutput(salesKpis(), ReportTable(listOf(label, "Ventas", "Total", "%"), rows))
    }
    return when (def.id) {
        "sales_by_day" -> {
            val rows = sales.groupBy { isoLocalDate(it.createdAt) }.entries
                .sortedBy { it.key }
                .map { (day, list) -> listOf(day?.format(dayFormat) ?: "Sin fecha", list.size.toString(), formatCurrency(list.sumOf { it.totalCents })) }
            ReportOutput(salesKpis(), ReportTable(listOf("Fecha", "Ventas", "Total"), rows))
        }
        "sales_by_payment" -> grouped({ paymentKeyLabel(it.paymentMethod.uppercase().ifBlank { "Otro" }) }, "Medio de pago")
        "sales_by_seller" -> grouped({ it.salespersonName.ifBlank { "Sin vendedor" } }, "Vendedor")
        "top_products" -> {
            val lines = sales.flatMap { it.items }
            val rows = lines.groupBy { it.productName }.entries
                .sortedByDescending { e -> e.value.sumOf { it.totalPriceCents } }
                .map { (name, items) -> listOf(name, formatQty(items.sumOf { it.quantity }, items.any { it.isGranel }), formatCurrency(items.sumOf { it.totalPriceCents })) }
            ReportOutput(
                listOf(ReportKpi("Productos distintos", rows.size.toString()), ReportKpi("Total vendido", formatCurrency(lines.sumOf { it.totalPriceCents }))),
                ReportTable(listOf("Producto", "Cantidad", "Total"), rows),
            )
        }
        "workdays" -> {
            val days = overview.workdays.filter { inInterval(isoLocalDate(it.openedAt), interval) }
            val rows = days.sortedBy { it.openedAt.orEmpty() }.map {
                listOf(
                    formatIsoToChilean(it.openedAt), formatIsoToChilean(it.closedAt),
                    if (it.status == "OPEN") "Abierta" else "Cerrada",
                    formatCurrency(it.openingCashCents), formatCurrency(it.closingCashCents),
                    it.salesCount.toString(), formatCurrency(it.totalSalesCents),
                )
            }
            ReportOutput(
                listOf(ReportKpi("Jornadas", days.size.toString()), ReportKpi("Total vendido", formatCurrency(days.sumOf { it.totalSalesCents }))),
                ReportTable(listOf("Apertura", "Cierre", "Estado", "Caja inicial", "Caja final", "Ventas", "Total"), rows),
            )
        }
        "attendance" -> {
            val marks = overview.attendance.filter { inInterval(isoLocalDate(it.checkedInAt), interval) }
            val rows = marks.sortedBy { it.checkedInAt.orEmpty() }.map {
                listOf(it.salespersonName, formatIsoToChilean(it.checkedInAt), formatIsoToChilean(it.checkedOutAt), it.durationMinutes.toString())
            }
            val minutes = marks.sumOf { it.durationMinutes }
            ReportOutput(
                listOf(ReportKpi("Marcas", marks.size.toString()), ReportKpi("Horas trabajadas", "${minutes / 60} h ${minutes % 60} min")),
                ReportTable(listOf("Empleado", "Entrada", "Salida", "Minutos"), rows),
            )
        }
        "cash_movements" -> {
            val entries = overview.financeEntries.filter { inInterval(isoLocalDate(it.occurredOn ?: it.createdAt), interval) }
            val (outs, ins) = entries.partition { it.type.uppercase() == "EXPENSE" }
            val rows = entries.sortedBy { it.occurredOn ?: it.createdAt.orEmpty() }.map {
                listOf(isoLocalDate(it.occurredOn ?: it.createdAt)?.format(dayFormat).orEmpty(), it.title, it.category,
                    if (it.type.uppercase() == "EXPENSE") "Egreso" else "Ingreso", formatCurrency(it.amountCents))
            }
            ReportOutput(
                listOf(
                    ReportKpi("Ingresos", formatCurrency(ins.sumOf { it.amountCents })),
                    ReportKpi("Egresos", formatCurrency(outs.sumOf { it.amountCents })),
                    ReportKpi("Neto", formatCurrency(ins.sumOf { it.amountCents } - outs.sumOf { it.amountCents })),
                ),
                ReportTable(listOf("Fecha", "Concepto", "Categoría", "Tipo", "Monto"), rows),
            )
        }
        "low_stock" -> {
            val low = overview.inventorySnapshot.filter {
                it.trackInventory && it.status == "ACTIVE" && it.stock <= maxOf(it.minimumStock, it.minStock)
            }
            ReportOutput(
                listOf(ReportKpi("Productos con stock bajo", low.size.toString())),
                ReportTable(listOf("Producto", "Stock", "Mínimo", "Unidad"), low.sortedBy { it.stock }.map {
                    listOf(it.name, formatQty(it.stock, it.isGranel), formatQty(maxOf(it.minimumStock, it.minStock), it.isGranel), if (it.isGranel) it.weightUnit else it.unit)
                }),
                note = "El stock es el actual: no depende del periodo.",
            )
        }
        else -> ReportOutput()
    }
}
