package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.model.MetricCardState
import cl.teldarix.erp.core.ui.format.formatCurrency
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/** Días (primero, último) de un periodo del panel; null = sin límite. */
internal fun periodDays(period: SalesDataPeriod, today: LocalDate): Pair<LocalDate?, LocalDate?> = when (period) {
    SalesDataPeriod.TODAY -> today to today
    SalesDataPeriod.WEEK -> today.minusDays(6) to today
    SalesDataPeriod.MONTH -> today.minusDays(29) to today
    SalesDataPeriod.ALL -> null to null
}

/** Ventas que cuentan (no anuladas) dentro del periodo. */
internal fun salesInPeriod(sales: List<RecentSaleSummary>, period: SalesDataPeriod, today: LocalDate): List<RecentSaleSummary> {
    val (first, last) = periodDays(period, today)
    return sales.filter { sale ->
        val day = isoLocalDate(sale.createdAt)
        sale.status.uppercase() !in setOf("VOIDED", "CANCELLED") &&
            (first == null || (day != null && !day.isBefore(first))) && (last == null || (day != null && !day.isAfter(last)))
    }
}

/** Ventas por día del periodo: un día por fecha (los días sin ventas dentro de un periodo acotado cuentan 0). */
internal fun dailySales(sales: List<RecentSaleSummary>, period: SalesDataPeriod, today: LocalDate): List<DailySalesItem> {
    val inPeriod = salesInPeriod(sales, period, today)
    val byDay = inPeriod.groupBy { isoLocalDate(it.createdAt) }
    val (first, last) = periodDays(period, today)
    val days = if (first != null && last != null) generateSequence(first) { it.plusDays(1) }.takeWhile { !it.isAfter(last) }.toList()
    else byDay.keys.filterNotNull().sorted()
    return days.map { day ->
        val list = byDay[day].orEmpty()
        val cents = list.sumOf { it.totalCents }
        DailySalesItem(date = day.toString(), sales = cents / 100, salesCents = cents, orders = list.size)
    }
}

/** Productos del periodo por ingresos, de mayor a menor. */
internal fun topProducts(sales: List<RecentSaleSummary>): List<TopProductItem> =
    sales.flatMap { sale -> sale.items.map { it to sale.salespersonName } }
        .groupBy { it.first.productName }
        .map { (name, lines) ->
            TopProductItem(name, lines.sumOf { it.first.quantity }.toInt(), lines.sumOf { it.first.totalPriceCents }, lines.firstOrNull()?.second?.ifBlank { null })
        }
        .sortedByDescending { it.revenueCents }

/** Barras del gráfico del panel según el modo y el periodo. */
internal fun chartBars(mode: SalesChartMode, period: SalesDataPeriod, sales: List<RecentSaleSummary>, today: LocalDate): List<SalesChartBar> {
    val inPeriod = salesInPeriod(sales, period, today)
    return when (mode) {
        SalesChartMode.TREND -> dailySales(sales, period, today).map {
            SalesChartBar(LocalDate.parse(it.date).format(DateTimeFormatter.ofPattern("dd/MM")), "${it.orders} ventas", it.salesCents)
        }
        SalesChartMode.PRODUCTS -> topProducts(inPeriod).take(10).map { SalesChartBar(it.name, "${it.quantitySold} u.", it.revenueCents) }
        SalesChartMode.EMPLOYEES -> inPeriod.groupBy { it.salespersonName.ifBlank { "Sin vendedor" } }
            .mapValues { (_, list) -> list.sumOf { it.totalCents } }.entries
            .sortedWith(WorkdayTotalDescending<Long>()).take(10)
            .map { SalesChartBar(it.key, "", it.value) }
    }
}

@Composable
private fun MetricCard(state: MetricCardState) {
    Column(Modifier.width(200.dp).background(AppColors.surface, RoundedCornerShape(12.dp)).padding(14.dp)) {
        Text(state.label, fontSize = 12.sp, color = AppColors.textSecondary)
        Text(state.value, fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        if (state.detail.isNotBlank()) Text(state.detail, fontSize = 11.sp, color = AppColors.textSecondary)
    }
}

/** Panel de gerencia: KPIs, alertas, ventas recientes y el gráfico de ventas. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun DashboardScreen(bootstrap: ErpBootstrap) {
    val overview = bootstrap.overview
    val kpis = overview.kpis
    val chartMode = remember { mutableStateOf(SalesChartMode.TREND) }
    val period = remember { mutableStateOf(SalesDataPeriod.WEEK) }
    val today = LocalDate.now()
    val cards = listOf(
        MetricCardState("Ventas", formatCurrency(kpis.totalSalesCents), "${overview.recentSales.count { it.status.uppercase() !in setOf("VOIDED", "CANCELLED") }} ventas"),
        MetricCardState("Pedidos pendientes", kpis.pendingOrders.toString(), ""),
        MetricCardState("Productos", kpis.inventoryProducts.toString(), "${kpis.lowStockCount} con stock bajo"),
        MetricCardState("Gastos", formatCurrency(kpis.totalExpensesCents), ""),
        MetricCardState("Margen operativo", formatCurrency(kpis.operatingMarginCents), ""),
        MetricCardState("Jornada", if (kpis.workdayOpen) "Abierta" else "Cerrada", overview.activeWorkday?.openedAt?.let { "desde ${formatIsoToChilean(it)}" }.orEmpty()),
    )
    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Text("Resumen", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            cards.forEach { MetricCard(it) }
        }
        overview.alerts.forEach { alert ->
            Column(Modifier.fillMaxWidth().background(brandColors.warning.copy(alpha = 0.12f), RoundedCornerShape(10.dp)).padding(10.dp)) {
                Text(alert.title, fontWeight = FontWeight.SemiBold, color = AppColors.textPrimary)
                if (alert.description.isNotBlank()) Text(alert.description, fontSize = 12.sp, color = AppColors.textSecondary)
            }
        }
        Text(chartMode.value.label, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SalesChartMode.entries.forEach { m -> FilterChip(chartMode.value == m, { chartMode.value = m }, { Text(m.short) }) }
            SalesDataPeriod.entries.forEach { p -> FilterChip(period.value == p, { period.value = p }, { Text(p.label) }) }
        }
        val bars = chartBars(chartMode.value, period.value, overview.recentSales, today)
        val max = bars.maxOfOrNull { it.value }?.takeIf { it > 0 } ?: 1L
        if (bars.none { it.value > 0 }) {
            Text("Sin ventas en el periodo.", color = AppColors.textSecondary)
        } else {
            Row(Modifier.fillMaxWidth().height(200.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Bottom) {
                bars.forEach { bar ->
                    Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Bottom, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(formatCurrency(bar.value), fontSize = 9.sp, color = AppColors.textSecondary, maxLines = 1)
                        Box(Modifier.fillMaxWidth().fillMaxHeight((bar.value.toFloat() / max * 0.8f).coerceIn(0.01f, 0.8f)).background(AppColors.accent, RoundedCornerShape(4.dp)))
                        Text(bar.label, fontSize = 10.sp, color = AppColors.textPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
        Text("Ventas recientes", fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
        overview.recentSales.take(8).forEach { sale ->
            Row(Modifier.fillMaxWidth().background(AppColors.surface, RoundedCornerShape(8.dp)).padding(10.dp), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${formatIsoToChilean(sale.createdAt)} · ${paymentKeyLabel(sale.paymentMethod.uppercase())}", fontSize = 13.sp, color = AppColors.textPrimary)
                Text(formatCurrency(sale.totalCents), fontSize = 13.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
            }
        }
    }
}
