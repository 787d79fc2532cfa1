package cl.teldarix.erp.velnevex

import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Vigila los pedidos de marketplace (Rappi, Uber Eats, PedidosYa) y dispara la popup +
 * chime + comanda cuando entra un pedido NUEVO.
 *
 *   - El PRIMER lote visto se toma como baseline y NO alerta.
 *   - Solo pedidos con id nunca antes visto disparan alerta. Un pedido al pasar a
 *     cancelled/delivered nunca es nuevo => no re-dispara.
 *   - Con pedidos simultaneos encola las alertas: se muestra una a la vez y al atender
 *     la siguiente asciende.
 *
 * Singleton a nivel de aplicacion.
 */
object MarketplaceAlerts {

    /**
     * Only grows within one scope; cleared only on a scope change or reset.
     */
    private val seenIds = mutableSetOf<String>()
    private var initialized = false
    private val pendingAlerts = mutableListOf<OrderSummary>()

    /** Alerta actualmente mostrada en la popup; null si no hay ninguna. */
    val activeAlert = mutableStateOf<OrderSummary?>(null)
    val orderSnapshot = mutableStateOf<MarketplaceOrderSnapshot?>(null)

    private var activeBusinessId: String? = null

    /** Llamar con cada lote de pedidos recien llegado. */
    fun onOrdersLoaded(orders: List<OrderSummary>, businessId: String, alertScope: String = businessId) {
        // Set before the scope check and filter, so it always holds the whole latest batch,
        // baseline batches included.
        orderSnapshot.value = MarketplaceOrderSnapshot(businessId, orders)
        // A new scope discards seen ids, queue and popup, so the next batch becomes a fresh
        // baseline.
        if (activeBusinessId != alertScope) {
            activeBusinessId = alertScope
            seenIds.clear()
            initialized = false
            pendingAlerts.clear()
            stopMarketplaceChimeLoop()
            activeAlert.value = null
        }
        val marketplace = orders.filter {
            // Case-insensitive; orders from any other source never alert or print.
            when (it.source.lowercase(Locale.ROOT)) {
                "rappi", "uber_eats", "pedidosya" -> true
                else -> false
            }
        }

        if (!initialized) {
            // Baseline: todo lo ya presente se marca visto y no alerta.
            marketplace.forEach { seenIds.add(it.id) }
            initialized = true
            // Returning here means the baseline batch prints no comandas either.
            return
        }

        val fresh = marketplace.filter { it.id !in seenIds }
        if (fresh.isEmpty()) return

        // Marcar ANTES de encolar para que no re-dispare en el siguiente lote.
        fresh.forEach { seenIds.add(it.id) }
        pendingAlerts.addAll(fresh)
        // Mostrar la primera pendiente si no hay ninguna en pantalla.
        if (activeAlert.value == null) {
            // Taking from the front keeps alerts in arrival order.
            activeAlert.value = pendingAlerts.removeAt(0)
            startMarketplaceChimeLoop() // suena en loop hasta que no queden alertas por atender
        }
        // Prints every fresh order, including ones still queued, and is launched without waiting,
        // so the popup never waits on the printer.
        CoroutineScope(Dispatchers.IO).launch {
            fresh.forEach { order ->
                // Un rechazo (false) no derriba el resto: se registra y se sigue.
                val ok = PrintJobs.printReport(comandaLines(order))
                if (!ok) println("[MarketplaceAlerts] No se pudo imprimir la comanda del pedido ${order.id}")
            }
        }
    }

    /** Atender la alerta activa y mostrar la siguiente de la cola (o cerrar). */
    fun acknowledgeActiveAlert() {
        activeAlert.value = if (pendingAlerts.isNotEmpty()) pendingAlerts.removeAt(0) else null
        // The chime keeps looping until the queue is empty.
        if (activeAlert.value == null) stopMarketplaceChimeLoop()
    }

    /** Limpiar estado para que el siguiente lote parta en baseline. */
    fun reset() {
        seenIds.clear()
        initialized = false
        activeBusinessId = null
        pendingAlerts.clear()
        activeAlert.value = null
        orderSnapshot.value = null
        stopMarketplaceChimeLoop()
    }

    /**
     * Re-imprime la comanda de un pedido.
     * Devuelve si imprimio.
     */
    suspend fun reprintComanda(order: OrderSummary): Boolean = PrintJobs.printReport(comandaLines(order))

    /** Texto de la comanda: encabezado por plataforma, items y total. */
    fun comandaLines(order: OrderSummary): List<String> {
        // Other sources, reachable through reprintComanda, print their own name uppercased.
        val brand = when (order.source.lowercase(Locale.ROOT)) {
            "rappi" -> "RAPPI"
            "uber_eats" -> "UBER EATS"
            "pedidosya" -> "PEDIDOSYA"
            else -> order.source.uppercase()
        }
        val lines = mutableListOf(
            "======== $brand ========",
            "COMANDA - PEDIDO NUEVO",
            "Pedido: ${order.orderNumber.ifBlank { order.id.takeLast(8).uppercase() }}",
            "Cliente: ${order.customerName.ifBlank { "Cliente" }}"
        )
        if (order.shippingAddress.isNotBlank()) lines.add("Dir: ${order.shippingAddress}")
        lines.add("------------------------")
        order.items.forEach { item ->
            lines.add("x${item.quantity} ${item.productName}")
            if (item.optionSummary.isNotBlank()) lines.add("   ${item.optionSummary}")
        }
        lines.add("------------------------")
        lines.add("TOTAL ${formatCurrency(order.displayTotalCents)}")
        if (order.notes.isNotBlank()) lines.add("NOTAS: ${order.notes}")
        lines.add("Impreso por Teldarix")
        return lines
    }
}
