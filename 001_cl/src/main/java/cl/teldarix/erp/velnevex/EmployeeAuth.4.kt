package cl.teldarix.erp.velnevex

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

// ── Tipos de método de autenticación ─────────────────────────────────────────

enum class AuthMethod { FACE, FINGERPRINT, PIN }

// ── EmployeeAuthDialog ────────────────────────────────────────────────────────
/**
 * Diálogo de autenticación de empleado que emula el hardware del terminal.
 *
 * Métodos disponibles:
 *  - Rostro (biométrico)   → estado "scanning" → delay 1.2s → estado "success"
 *  - Huella (biométrico)   → mismo flujo
 *  - PIN numérico (4 dig.)→ teclado numérico; valida == "1234"
 *
 *  - `onAuth`   : se invoca cuando el empleado es verificado correctamente.
 *  - `onCancel` : se invoca si el usuario cierra el diálogo sin autenticarse.
 */
@Composable
fun EmployeeAuthDialog(onAuth: () -> Unit, onCancel: () -> Unit) {
    var selectedMethod by remember { mutableStateOf<AuthMethod?>(null) }
    var pinInput       by remember { mutableStateOf("") }
    var pinError       by remember { mutableStateOf(false) }

    // Estado de escaneo biométrico: null=libre, "scanning"=en curso, "success"=éxito
    var biometricState by remember { mutableStateOf<String?>(null) }

    // Coroutine scope para el delay de emulación biométrica
    val scope = rememberCoroutineScope()

    // ── Dimensiones responsivas — ajustan al tamaño del diálogo ──────────────
    BoxWithConstraints {
        val dialogW = maxWidth
        val padH    = dialogW * 0.05f   // padding horizontal
        val padV    = dialogW * 0.04f   // padding vertical
        val headerSz = (dialogW.value * 0.042f).sp
        val cardSize = dialogW * 0.14f  // tamaño de las tarjetas de selección de método

        fun pressPin(d: String) {
            if (pinInput.length >= 4) return
            pinInput = pinInput + d
            pinError = false
            if (pinInput.length == 4) {
                if (pinInput == "1234") onAuth()
                else {
                    pinError = true
                    scope.launch { kotlinx.coroutines.delay(400); pinInput = ""; pinError = false }
                }
            }
        }

        Dialog(
            onDismissRequest = onCancel,
            properties = DialogProperties(usePlatformDefaultWidth = false)
        ) {
            Surface(
                modifier = Modifier.fillMaxWidth(0.95f).wrapContentHeight(),
                shape    = RoundedCornerShape(24.dp),
                color    = AppColors.surface
            ) {
                Column(
                    modifier            = Modifier.padding(padH, padV),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // ── Encabezado ────────────────────────────────────────────
                    Row(
                        modifier          = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Surface(shape = RoundedCornerShape(12.dp), color = AppColors.primaryLite,
                            modifier = Modifier.size(46.dp)) {
                            Box(contentAlignment = Alignment.Center) {
                                Icon(Icons.Default.Fingerprint, null,
                                    tint = AppColors.primary, modifier = Modifier.size(24.dp))
                            }
                        }
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f)) {
                            Text("Verificación de empleado",
                                fontSize = (headerSz.value * 0.85f).sp, fontWeight = FontWeight.Bold,
                                color = AppColors.textPrimary)
                            Text("Identifícate para continuar",
                                fontSize = (headerSz.value * 0.75f).sp,
                                color = AppColors.textSecondary)
                        }
                        IconButton(onClick = onCancel) {
                            Icon(Icons.Default.Close, null, tint = AppColors.textSecondary,
                                modifier = Modifier.size(20.dp))
                        }
                    }

                    HorizontalDivider(color = AppColors.divider, modifier = Modifier.padding(vertical = 8.dp))

                    // ── Selector de método ────────────────────────────────────
                    Text("Método de verificación",
                        fontSize = (headerSz.value * 0.78f).sp, fontWeight = FontWeight.Bold,
                        color = AppColors.textSecondary)
                    Spacer(Modifier.height(10.dp))

                    Row(
                        modifier              = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(dialogW * 0.03f)
                    ) {
                        listOf(
                            Triple(AuthMethod.FACE,        Icons.Default.Face,        "Rostro"),
                            Triple(AuthMethod.FINGERPRINT, Icons.Default.Fingerprint, "Huella"),
                            Triple(AuthMethod.PIN,         Icons.Default.Dialpad,     "PIN")
                        ).forEach { (method, icon, label) ->
                            val sel = selectedMethod == method
                            Card(
                                onClick  = {
                                    selectedMethod = method
                                    pinInput       = ""
                                    pinError       = false
                                },
                                modifier = Modifier.weight(1f),
                                shape    = RoundedCornerShape(14.dp),
                                colors   = CardDefaults.cardColors(
                                    containerColor = if (sel) AppColors.primaryLite else AppColors.surfaceAlt
                                ),
                                border   = BorderStroke(
                                    if (sel) 1.5.dp else 1.dp,
                                    if (sel) AppColors.primary else AppColors.border
                                ),
                                elevation = CardDefaults.cardElevation(0.dp)
                            ) {
                                Column(
                                    modifier            = Modifier.padding(vertical = padV),
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    Icon(icon, null,
                                        tint     = if (sel) AppColors.primary else AppColors.textSecondary,
                                        modifier = Modifier.size(cardSize))
                                    Text(label,
                                        fontSize   = (headerSz.value * 0.72f).sp,
                                        fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                                        color      = if (sel) AppColors.primary else AppColors.textSecondary)
                                }
                            }
                        }
                    }

                    Spacer(Modifier.height(padV))

                    // ── Contenido según método seleccionado ───────────────────
                    when (selectedMethod) {
                        AuthMethod.FACE -> BiometricContent(
                            label     = "Mira la cámara del terminal",
                            icon      = Icons.Default.Face,
                            state     = biometricState,
                            onStart   = {
                                biometricState = "scanning"
                                scope.launch {
                                    kotlinx.coroutines.delay(1_200)
                                    biometricState = "success"
                                    kotlinx.coroutines.delay(700)
                                    onAuth()
                                }
                            }
                        )

                        AuthMethod.FINGERPRINT -> BiometricContent(
                            label     = "Coloca el dedo en el sensor",
                            icon      = Icons.Default.Fingerprint,
                            state     = biometricState,
                            onStart   = {
                                biometricState = "scanning"
                                scope.launch {
                                    kotlinx.coroutines.delay(1_200)
                                    biometricState = "success"
                                    kotlinx.coroutines.delay(700)
                                    onAuth()
                                }
                            }
                        )

                        AuthMethod.PIN -> Column(
                            modifier            = Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally,
                            verticalArrangement = Arrangement.spacedBy(14.dp)
                        ) {
                            // Indicadores de dígitos
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(dialogW * 0.025f),
                                verticalAlignment     = Alignment.CenterVertically
                            ) {
                                repeat(4) { idx ->
                                    Surface(
                                        shape    = RoundedCornerShape(12.dp),
                                        color    = if (pinInput.length > idx) Color.White else AppColors.surfaceAlt,
                                        border   = BorderStroke(
                                            1.dp,
                                            when {
                                                pinError             -> AppColors.danger
                                                pinInput.length > idx -> AppColors.primary
                                                else                 -> AppColors.border
                                            }
                                        ),
                                        modifier = Modifier.size(cardSize * 0.95f)
                                    ) {
                                        Box(contentAlignment = Alignment.Center) {
                                            Text(
                                                text       = if (pinInput.length > idx) "●" else "",
                                                fontSize   = (headerSz.value * 0.72f).sp,
                                                fontWeight = FontWeight.Bold,
                                                color      = if (pinError) AppColors.danger else AppColors.primary
                                            )
                                        }
                                    }
                                }
                            }

                            Text(
                                text       = when {
                                    pinError             -> "PIN incorrecto — inténtalo de nuevo"
                                    pinInput.length < 4  -> "Ingresa tu PIN de 4 dígitos"
                                    else                 -> ""
                                },
                                fontSize   = (headerSz.value * 0.72f).sp,
                                color      = if (pinError) AppColors.danger else AppColors.textSecondary,
                                fontWeight = if (pinError) FontWeight.Medium else FontWeight.Normal
                            )

                            // Teclado numérico 3×4
                            val kbKey = dialogW * 0.06f   // tamaño de cada tecla
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                listOf(
                                    listOf("1","2","3"), listOf("4","5","6"),
                                    listOf("7","8","9"), listOf("⌫","0","")
                                ).forEach { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        row.forEach { k ->
                                            if (k.isEmpty()) {
                                                Spacer(Modifier.size(kbKey * 0.5f))
                                            } else {
                                                Surface(
                                                    onClick  = {
                                                        when (k) {
                                                            "⌫"  -> { pinInput = pinInput.dropLast(1); pinError = false }
                                                            else -> pressPin(k)
                                                        }
                                                    },
                                                    shape    = RoundedCornerShape(14.dp),
                                                    color    = if (k == "⌫") AppColors.surfaceAlt else Color.White,
                                                    border   = BorderStroke(1.dp, AppColors.border),
                                                    modifier = Modifier.size(kbKey)
                                                ) {
                                                    Box(contentAlignment = Alignment.Center) {
                                                        Text(k,
                                                            fontSize   = (headerSz.value * 0.9f).sp,
                                                            fontWeight = FontWeight.SemiBold,
                                                            color      = if (k == "⌫") AppColors.textSecondary else AppColors.textPrimary)
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Botón de confirmación (visible cuando hay 4 dígitos y no hay error)
                            AnimatedVisibility(visible = pinInput.length == 4 && !pinError) {
                                Button(
                                    onClick   = { if (pinInput == "1234") onAuth() },
                                    modifier  = Modifier.width(kbKey * 4f).height(50.dp),
                                    shape     = RoundedCornerShape(14.dp),
                                    colors    = ButtonDefaults.buttonColors(containerColor = AppColors.primary)
                                ) {
                                    Icon(Icons.Default.CheckCircle, null, modifier = Modifier.size(18.dp))
                                    Spacer(Modifier.width(8.dp))
                                    Text("Confirmar", fontWeight = FontWeight.Bold)
                                }
                            }
                        }

                        null -> Box(
                            modifier          = Modifier.fillMaxWidth().height(cardSize * 1.8f),
                            contentAlignment  = Alignment.Center
                        ) {
                            Text("Selecciona un método de verificación",
                                fontSize = (headerSz.value * 0.78f).sp,
                                color    = AppColors.textSecondary)
                        }
                    }

                    Spacer(Modifier.height(padV))

                    OutlinedButton(
                        onClick  = onCancel,
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape    = RoundedCornerShape(12.dp),
                        colors   = ButtonDefaults.outlinedButtonColors(contentColor = AppColors.textSecondary),
                        border   = BorderStroke(1.dp, AppColors.border)
                    ) { Text("Cancelar", fontWeight = FontWeight.Medium) }
                }
            }
        }
    }
}

// ── BiometricContent ──────────────────────────────────────────────────────────

/**
 * Contenido interno para métodos biométricos (Rostro y Huella).
 *
 * Estados de [state]:
 *  - otro valor   → ícono del método y botón de inicio de escaneo
 *  - `"scanning"` → CircularProgressIndicator azul en círculo azul claro
 *  - `"success"`  → ícono CheckCircle verde sobre fondo verde claro
 */
@Composable
private fun BiometricContent(
    label:      String,
    icon:       ImageVector,
    state:      String?,
    onStart:    () -> Unit
) {
    Column(
        horizontalAlignment   = Alignment.CenterHorizontally,
        verticalArrangement   = Arrangement.spacedBy(16.dp)
    ) {
        Text(label, fontSize = 13.sp, color = AppColors.textSecondary)

        Box(
            modifier = Modifier
                .size(100.dp)
                .background(
                    color = when (state) {
                        "scanning" -> Color(0xFFE3F2FD)
                        "success"  -> Color(0xFFE8F5E9)
                        else       -> AppColors.surfaceAlt
                    },
                    shape = CircleShape
                )
                .border(
                    width = 2.dp,
                    color = when (state) {
                        "scanning" -> Color(0xFF1565C0)
                        "success"  -> Color(0xFF2E7D32)
                        else       -> AppColors.border
                    },
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            when (state) {
                "scanning" -> CircularProgressIndicator(
                    modifier    = Modifier.size(40.dp),
                    color       = Color(0xFF1565C0),
                    strokeWidth = 3.dp
                )
                "success" -> Icon(
                    imageVector        = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier           = Modifier.size(48.dp),
                    tint               = Color(0xFF2E7D32)
                )
                else -> Icon(
                    imageVector        = icon,
                    contentDescription = null,
                    modifier           = Modifier.size(48.dp),
                    tint               = AppColors.textSecondary
                )
            }
        }

        when (state) {
            "scanning" -> Text(
                "Verificando...",
                fontSize = 12.sp,
                color    = Color(0xFF1565C0)
            )
            "success" -> Text(
                "Verificado",
                fontSize   = 12.sp,
                color      = Color(0xFF2E7D32),
                fontWeight = FontWeight.Bold
            )
            else -> Button(
                onClick = onStart,
                shape   = RoundedCornerShape(12.dp),
                colors  = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945))
            ) {
                Icon(Icons.Default.Sensors, null, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(6.dp))
                Text("Comenzar escaneo", fontWeight = FontWeight.Medium)
            }
        }
    }
}
