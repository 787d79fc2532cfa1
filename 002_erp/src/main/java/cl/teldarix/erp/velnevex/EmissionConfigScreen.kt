/*
 * Renders a scrollable panel that derives two independent states from bootstrap.overview and shows
 * each as a card with an icon, a title and an explanatory caption. The emission tier is turned
 * once into canEmit and tierLabel, which the first card reuses for its icon, tint, caption and
 * badge. The siiConfigured flag alone drives the second card. A nested panel at the bottom hosts
 * EmissionConfigSurfaceContent.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Pantalla de emisión: muestra si la empresa puede emitir según su tier de
 * emisión y si tiene configurada la información del SII.
 */
@Composable
fun EmissionConfigScreen(
    bootstrap: ErpBootstrap,
    onBack: () -> Unit,
) {
    val overview = bootstrap.overview
    // A missing tier becomes an empty string, so the checks below need no null handling.
    val emissionTier = overview.emissionTier.orEmpty()
    // Any non-blank value other than "none" counts as able to emit: null or "" gives false, "none"
    // gives false, and "boleta" or "boleta-factura" gives true.
    val canEmit = emissionTier.isNotBlank() && emissionTier != "none"
    // Only the two exact lowercase values get an emitting label; every other tier, including blank
    // and "none", falls to "No Emite".
    val tierLabel = when (emissionTier) {
        "boleta" -> "Emite Boleta"
        "boleta-factura" -> "Emite Boleta y Factura"
        else -> "No Emite"
    }

    // The outer card fills all the space its parent gives it and clips to 12dp rounded corners on
    // a white background.
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(12.dp),
        color = Color.White,
    ) {
        // Scroll is applied before padding, so the 20dp inset sits inside the scrolled content and
        // moves with it instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
        ) {
            Text("Emisión SII", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(
                "Modo de las ventas con Boleta SII (certificación o producción)",
                color = AppColors.textSecondary,
                fontSize = 12.sp,
            )

            Spacer(Modifier.height(20.dp))

            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFF7F7F6)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The icon and its tint switch together on canEmit. A null contentDescription
                    // marks the icon as decorative, since the texts next to it carry the meaning.
                    Icon(
                        if (canEmit) Icons.Default.CheckCircle else Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (canEmit) Color(0xFF2E7D32) else Color(0xFFE65100),
                    )
                    // weight(1f) gives this column all the width left in the row, which keeps the
                    // badge pushed to the far end however long the caption is.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Capacidad de emisión", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // This caption repeats the tier matching used for tierLabel, so the
                        // caption and the badge always fall back to the blocked wording together.
                        Text(
                            when (emissionTier) {
                                "boleta" -> "Solo boletas habilitadas en Nueva venta"
                                "boleta-factura" -> "Boletas y facturas habilitadas en Nueva venta"
                                else -> "Boleta y factura bloqueadas: la venta se imprime como documento interno"
                            },
                            color = AppColors.textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                    // The badge background follows canEmit, and its text uses the same tint as the
                    // icon, so both change together.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (canEmit) Color(0xFFE8F5E9) else AppColors.surfaceAlt,
                    ) {
                        Text(
                            tierLabel,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = if (canEmit) Color(0xFF2E7D32) else Color(0xFFE65100),
                            fontSize = 11.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // This card ignores the tier. Its background, icon and caption follow only
            // overview.siiConfigured, so an emitting tier and a missing SII setup can appear at
            // the same time.
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = if (overview.siiConfigured) Color(0xFFF7FBF8) else AppColors.surfaceAlt,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (overview.siiConfigured) Icons.Default.CheckCircle else Icons.Default.Warning,
                        contentDescription = null,
                        modifier = Modifier.size(22.dp),
                        tint = if (overview.siiConfigured) Color(0xFF2E7D32) else Color(0xFFE65100),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Información SII de la empresa", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // siiStatus is read only in the configured branch. The other branch tells
                        // the user where the RUT, certificate and folios are set up.
                        Text(
                            if (overview.siiConfigured) {
                                "RUT y certificado PFX configurados (estado: ${overview.siiStatus})"
                            } else {
                                "NO configurada. Configúrala en Teldarix Website ERP → Configuración → SII (RUT, certificado PFX y FOLIOS) para poder emitir."
                            },
                            color = AppColors.textSecondary,
                            fontSize = 11.sp,
                        )
                    }
                }
            }

            // Together with the next spacer, this leaves a 30dp gap above the bottom panel.
            Spacer(Modifier.height(20.dp))

            Spacer(Modifier.height(10.dp))

            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFF7F7F6)) {
                // This content is drawn last, below both status cards, inside its own panel with
                // 10dp rounded corners.
                EmissionConfigSurfaceContent()
            }
        }
    }
}
