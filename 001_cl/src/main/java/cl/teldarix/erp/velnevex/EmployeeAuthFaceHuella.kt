/*
 * Two Compose panels show an employee's biometric setup: FaceCfg for FaceID and HuellaCfg for
 * fingerprint, each with a status badge picked by a boolean the caller supplies. FaceCfg can also
 * launch a coroutine that calls ErpApi.updateSalespersonFingerprint with the employee id and
 * reports back through callbacks. The caller owns the loading state: FaceCfg asks for it to be
 * raised and lowered through onLoading, and the value returned in loading swaps the button label
 * for a spinner. HuellaCfg only displays text and takes no action.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
fun FaceCfg(
    hasFaceId: Boolean,
    employee: SalespersonSummary,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: Boolean,
    onLoading: (Boolean) -> Unit,
    onError: (String) -> Unit,
    onSuccess: (String) -> Unit
) {
    // This scope is tied to FaceCfg's place in the composition, so the launched request is
    // cancelled if the panel leaves the screen.
    val scope = rememberCoroutineScope()

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (hasFaceId) {
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE8F5E9)) {
                Text("FaceID configurado", color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.padding(10.dp))
            }
        } else {
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFFFF8E1)) {
                Text("FaceID no configurado", color = Color(0xFFF57F17), fontSize = 12.sp, modifier = Modifier.padding(10.dp))
            }
        }
        Text("FaceID usa reconocimiento facial para verificar identidad.", color = Color(0xFF61707B), fontSize = 12.sp)
        Text("Compatible con web y Android.", color = Color(0xFF999999), fontSize = 11.sp)
        HorizontalDivider(color = Color(0xFFE8E8E8))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The action appears only when FaceID is configured. Otherwise the row stays empty and
            // this panel offers no way to enrol.
            if (hasFaceId) {
                OutlinedButton(
                    onClick = {
                        onLoading(true)
                        scope.launch {
                            // runCatching turns any exception thrown by the request into a failed
                            // Result, so it goes to onError instead of escaping the coroutine.
                            val result = runCatching {
                                ErpApi.updateSalespersonFingerprint(
                                    apiBaseUrl, accessToken, employee.id, ""
                                )
                            }
                            // Exactly one of onSuccess or onError fires per click. An exception
                            // with a null message is reported as "Error".
                            if (result.isSuccess) onSuccess("FaceID eliminado")
                            result.exceptionOrNull()?.let { onError(it.message ?: "Error") }
                            // This runs after either outcome, so the caller's loading flag is
                            // cleared on both success and failure.
                            onLoading(false)
                        }
                    },
                    shape = RoundedCornerShape(10.dp),
                    border = BorderStroke(1.dp, Color(0xFFE53935)),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935)),
                    modifier = Modifier.weight(1f)
                ) {
                    // While the caller reports loading, a 16dp spinner replaces the label inside
                    // the same button.
                    if (loading) CircularProgressIndicator(modifier = Modifier.size(16.dp), color = Color(0xFFE53935), strokeWidth = 2.dp)
                    else Text("Quitar FaceID", fontSize = 12.sp)
                }
            }
        }
    }
}

@Composable
fun HuellaCfg(
    hasFingerprint: Boolean,
    employee: SalespersonSummary
) {
    // Unlike FaceCfg, this panel takes no callbacks, so its status changes only when the caller
    // passes a new hasFingerprint.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (hasFingerprint) {
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE8F5E9)) {
                Text("Huella configurada", color = Color(0xFF2E7D32), fontSize = 12.sp, modifier = Modifier.padding(10.dp))
            }
        } else {
            // The unconfigured fingerprint badge uses neutral grey, while FaceCfg marks the same
            // state in amber.
            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFF5F5F5)) {
                Text("Huella no configurada", color = Color(0xFF61707B), fontSize = 12.sp, modifier = Modifier.padding(10.dp))
            }
        }
        Text("La huella digital permite verificar identidad de forma rapida y segura.", color = Color(0xFF61707B), fontSize = 12.sp)
        Text(
            "Hardware requerido: Lector biometrico USB compatible.",
            color = Color(0xFF999999),
            fontSize = 11.sp
        )
    }
}
