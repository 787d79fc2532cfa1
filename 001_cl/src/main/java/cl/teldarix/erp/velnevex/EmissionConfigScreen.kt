/*
 * Renders a read-only emission status screen for the SII, built from the overview in an
 * ErpBootstrap and the current EmissionSettings mode label. Under a header sit two status cards
 * and a footer note. The first card works out whether this installation can emit from the emission
 * tier string. The second card shows whether the company's SII data is configured. The screen
 * keeps no state except its scroll position and changes nothing.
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

@Composable
fun EmissionConfigScreen(bootstrap: ErpBootstrap, onBack: () -> Unit) {
    val overview = bootstrap.overview
    // orEmpty turns a null tier into an empty string, so the checks below treat a missing tier the
    // same as a blank one.
    val emissionTier = overview.emissionTier.orEmpty()
    // Emission counts as enabled for any non-blank tier except the literal "none". For example,
    // null gives "" and so false, "none" gives false, and "boleta" gives true.
    val canEmit = emissionTier.isNotBlank() && emissionTier != "none"
    // Only the two exact strings "boleta" and "boleta-factura" get emission labels. Every other
    // value, including "none" and the empty string, reads "No Emite".
    val tierLabel = when (emissionTier) {
        "boleta" -> "Emite Boleta"
        "boleta-factura" -> "Emite Boleta y Factura"
        else -> "No Emite"
    }
    // verticalScroll comes before padding in the modifier chain, so the 20 dp inset scrolls with
    // the content instead of staying fixed around the viewport.
    Surface(modifier = Modifier.fillMaxSize(), shape = RoundedCornerShape(12.dp), color = Color.White) {
        Column(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp)) {
            Text("Emisión SII", color = AppColors.textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text("Modo de las ventas con Boleta SII (certificación o producción)", color = AppColors.textSecondary, fontSize = 12.sp)
            Spacer(Modifier.height(20.dp))

            // 1) ¿Esta instalación puede emitir?
            Surface(shape = RoundedCornerShape(12.dp), color = Color(0xFFF7F7F6)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The content description is null, so the icon is decorative and the text
                    // beside it carries the meaning. canEmit picks both the icon and its tint: a
                    // green check or an orange warning.
                    Icon(
                        if (canEmit) Icons.Default.CheckCircle else Icons.Default.Warning, null, Modifier.size(22.dp),
                        tint = if (canEmit) Color(0xFF2E7D32) else Color(0xFFE65100),
                    )
                    // weight(1f) gives the text column all the width left in the row, which keeps
                    // the tier badge pinned to the trailing edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Capacidad de emisión", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // This matches the tier exactly as tierLabel does, so the description and
                        // the badge always describe the same case.
                        Text(
                            when (emissionTier) {
                                "boleta" -> "Solo boletas habilitadas en Nueva venta"
                                "boleta-factura" -> "Boletas y facturas habilitadas en Nueva venta"
                                else -> "Boleta y factura bloqueadas: la venta se imprime como documento interno"
                            },
                            color = AppColors.textSecondary, fontSize = 11.sp,
                        )
                        // The mode the business's SII environment set (syncSiiEnvironment after each load).
                        Text("Modo: ${EmissionSettings.modeLabel}", color = AppColors.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
                    }
                    // The badge background and text colour follow canEmit, not the label text,
                    // matching the icon on the left of the row.
                    Surface(
                        shape = RoundedCornerShape(8.dp),
                        color = if (canEmit) Color(0xFFE8F5E9) else AppColors.surfaceAlt,
                    ) {
                        Text(
                            tierLabel,
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
                            color = if (canEmit) Color(0xFF2E7D32) else Color(0xFFE65100),
                            fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))

            // 2) ¿La empresa tiene info SII configurada?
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
                        if (overview.siiConfigured) Icons.Default.CheckCircle else Icons.Default.Warning, null, Modifier.size(22.dp),
                        tint = if (overview.siiConfigured) Color(0xFF2E7D32) else Color(0xFFE65100),
                    )
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Información SII de la empresa", color = AppColors.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                        // siiStatus is shown only in the configured branch and is inserted as it
                        // stands.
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
            // These two spacers add 30 dp in total between the SII card and the footer note.
            Spacer(Modifier.height(20.dp))
            Spacer(Modifier.height(10.dp))
            // The footer is static text and offers no action.
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFF7F7F6)) {
                Text(
                    "La emisión se administra desde Teldarix Website ERP.",
                    modifier = Modifier.padding(12.dp),
                    color = AppColors.textSecondary,
                    fontSize = 11.sp,
                )
            }
        }
    }
}
