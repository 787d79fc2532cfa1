package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

// ── Ventas ────────────────────────────────────────────────────────────────────

@Serializable
data class SaleRequest(
    val linkedBusinessId: String  = "",
    val documentType: String      = "BOLETA",
    val boletaType: String        = "AFECTA",
    val customerName: String      = "",
    val customerRut: String       = "",
    val paymentMethod: String     = "EFECTIVO",
    val attendedBy: String        = "",
    val taxRate: Double           = 0.19,
    val lines: List<SaleLine>     = emptyList(),
    val clientSaleId: String      = ""
)
