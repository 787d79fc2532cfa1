package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Resumen de un método de pago: su total en centavos y la cantidad de pagos.
 */
data class PaymentMethodSummary(
    val method: String,
    val label: String,
    val icon: ImageVector,
    val color: Color,
    val totalCents: Long,
    val count: Int,
)
