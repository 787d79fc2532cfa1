/*
 * Builds the employee and business PIN dialogs, plus the non-UI helpers that choose which sign-in
 * methods to offer and check a PIN with or without a connection. resolveAuthMethods maps an
 * employee's stored data to AuthMethod values. verifyPinWithOfflineFallback runs a remote check
 * and falls back to a local check only when the failure is judged offline.
 * verifyEmployeePinOffline supplies one such local check. Each dialog keeps its PIN text, error
 * flag and busy flag in remembered Compose state. Key presses change that state, the confirm
 * action starts a coroutine, and the coroutine writes the outcome back to that state, which
 * redraws the dots, error text and spinner. PinPadContent and BiometricContent are stateless views
 * that report taps back to the dialog that owns the state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.material.icons.filled.Lock
import androidx.compose.foundation.layout.RowScope

/**
 * Builds the list in a fixed order (PIN, FINGERPRINT, FACE_ID). A method is added when its stored
 * secret or template is non-blank, or when employee.authMethods contains its name. For example, a
 * blank pin, a non-blank pinHash and authMethods holding "FACE_ID" give [PIN, FACE_ID]. If nothing
 * matches, the list falls back to [PIN], so callers never get an empty list.
 */
@Composable
fun resolveAuthMethods(employee: SalespersonSummary): List<AuthMethod> {
    val result = mutableListOf<AuthMethod>()
    // Null pin and null pinHash both become "", and pinHash is used only when pin is blank. Either
    // one is enough to offer PIN.
    val storedPin = (employee.pin ?: "").ifBlank { (employee.pinHash ?: "") }
    if (storedPin.isNotBlank() || employee.authMethods.contains("PIN")) {
        result += AuthMethod.PIN
    }
    if ((employee.fingerprintTemplate ?: "").isNotBlank() || employee.authMethods.contains("FINGERPRINT")) {
        result += AuthMethod.FINGERPRINT
    }
    if (!employee.faceIdTemplate.isNullOrBlank() || employee.authMethods.contains("FACE_ID")) {
        result += AuthMethod.FACE_ID
    }
    // Sin ningún método configurado se ofrece el PIN por defecto
    if (result.isEmpty()) result += AuthMethod.PIN
    // The returned list is mutable, but its static type is read-only List, so callers cannot add
    // to it through this type.
    return result
}

/**
 * Intenta validar el PIN online ([rememberLocal] tras un acierto). Si el fallo se debe a falta de
 * conexión, usa la verificación local [verifyLocal].
 */
internal suspend fun verifyPinWithOfflineFallback(
    remoteVerify: suspend () -> Boolean,
    rememberLocal: () -> Unit = {},
    verifyLocal: () -> Boolean
): Boolean {
    // How the outcome is reached. If remoteVerify returns true, rememberLocal runs and the result
    // is true. If it returns false, the result is false and the local check is not consulted. If
    // it throws, verifyLocal decides only when isOfflineFailure(cause) is true; any other failure
    // gives false. So a server that answers "wrong PIN" can never be overridden by the local copy.
    return runCatching { remoteVerify() }.fold(
        onSuccess = { ok ->
            if (ok) rememberLocal()
            ok
        },
        onFailure = { cause -> if (isOfflineFailure(cause)) verifyLocal() else false }
    )
}

/**
 * Tries three local sources in order and stops at the first match: the LocalPinStore entry keyed
 * by "salesperson" and the employee id, then pinHash, then the plain pin. It returns false only
 * when all three fail.
 */
internal fun verifyEmployeePinOffline(employee: SalespersonSummary, pinInput: String): Boolean {
    // 1) Contra el PIN guardado en LocalPinStore
    if (LocalPinStore.verify("salesperson", employee.id, pinInput)) return true
    // 2) Contra el pinHash del empleado
    val expectedHash = sha256Hex(pinInput)
    // The comparison ignores case, so an upper- or lower-case hex pinHash both match. The hash is
    // taken of pinInput exactly as typed, without trimming.
    if ((employee.pinHash ?: "").equals(expectedHash, ignoreCase = true)) return true
    // 3) Contra el PIN plano
    val expectedPlain = employee.pin
    // Only this step trims the input, and only the typed side is trimmed. A stored pin with
    // surrounding spaces therefore never matches.
    if (!expectedPlain.isNullOrBlank() && expectedPlain == pinInput.trim()) return true
    return false
}

/**
 * Dimmed full-screen scrim with a centred card that asks for the business access PIN.
 * Tapping the scrim dismisses the dialog.
 */
@Composable
fun BusinessAccessPinDialog(
    businessName: String,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onVerified: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The states are kept as MutableState objects, not only as delegated vars, so the same holders
    // can be handed to businessAccessPinSubmit, which can then update the input, error and busy
    // flags from its coroutine.
    val pinInputState = remember { mutableStateOf("") }
    val pinErrorState = remember { mutableStateOf(false) }
    val verifyingState = remember { mutableStateOf(false) }
    var pinInput by pinInputState
    var pinError by pinErrorState
    var verifying by verifyingState
    val scope = rememberCoroutineScope()

    // A full-screen box with a 55% black scrim. Its click handler is onDismiss, so a tap outside
    // the card closes the dialog.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(onClick = onDismiss),
    ) {
        // The card is at most 380dp wide and centred in the scrim.
        Surface(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .align(Alignment.Center),
            shape = RoundedCornerShape(20.dp),
            color = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                androidx.compose.material3.Text(
                    text = "Acceso a $businessName",
                    style = androidx.compose.material3.MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Bold,
                )

                androidx.compose.material3.Text(
                    text = "Ingresa el PIN de acceso del negocio",
                    style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
                )

                // The field caps the PIN at 6 characters and keeps digits only. The check runs
                // before the filter, so a pasted value longer than 6 characters is dropped whole.
                androidx.compose.material3.OutlinedTextField(
                    value = pinInput,
                    onValueChange = { newValue ->
                        if (newValue.length <= 6) {
                            // Non-digits are removed after the length check. For example, "12a4"
                            // becomes "124". Any edit clears the error so the "PIN incorrecto"
                            // text goes away.
                            pinInput = newValue.filter { it.isDigit() }
                            pinError = false
                        }
                    },
                    label = { androidx.compose.material3.Text("PIN") },
                    placeholder = { androidx.compose.material3.Text("4 a 6 dígitos") },
                    singleLine = true,
                    isError = pinError,
                    supportingText = if (pinError) {
                        { androidx.compose.material3.Text(text = "PIN incorrecto") }
                    } else {
                        // With no error, no supporting text is shown, so the field keeps its
                        // normal height.
                        null
                    },
                    visualTransformation = androidx.compose.ui.text.input.PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth(),
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Cancel is disabled while a check is running.
                    androidx.compose.material3.TextButton(
                        onClick = onDismiss,
                        enabled = !verifying,
                        modifier = Modifier.weight(1f),
                    ) {
                        androidx.compose.material3.Text("Cancelar")
                    }
                    // onClick repeats the enabled rules (at least 4 digits, not busy), which
                    // guards against a second tap before recomposition disables the button.
                    // Setting verifying before the launch makes the spinner and the disabled state
                    // appear at once. The URL, token and business id are trimmed before they are
                    // sent.
                    androidx.compose.material3.Button(
                        onClick = {
                            if (pinInput.length < 4 || verifying) return@Button
                            verifying = true
                            pinError = false
                            val trimmed = pinInput.trim()
                            val normalizedApi = apiBaseUrl.trim()
                            val normalizedTok = accessToken.trim()
                            val normalizedBusinessId = businessId.trim()
                            scope.launch {
                                // Server check; without connection, the PIN hash kept on this
                                // device after a successful check. A wrong PIN clears the input and
                                // shows the error.
                                businessAccessPinSubmit(onVerified, normalizedApi, normalizedTok, normalizedBusinessId, pinInputState, pinErrorState, verifyingState)
                            }
                        },
                        enabled = pinInput.length >= 4 && !verifying,
                        modifier = Modifier.weight(1f),
                    ) {
                        // While verifying, a small white spinner replaces the label.
                        if (verifying) {
                            androidx.compose.material3.CircularProgressIndicator(
                                modifier = Modifier.size(18.dp),
                                strokeWidth = 2.dp,
                                color = Color.White,
                            )
                        } else {
                            androidx.compose.material3.Text("VERIFICAR")
                        }
                    }
                }
            }
        }
    }
}

/**
 * A stateless PIN pad: it draws from the three values passed in and reports each key through
 * callbacks. Length limits and verification belong to the caller's callbacks. The confirm button
 * is enabled at 4 or more digits when not verifying.
 */
@Composable
private fun PinPadContent(
    pinInput: String,
    pinError: Boolean,
    verifying: Boolean,
    onDigit: (String) -> Unit,
    onDelete: () -> Unit,
    onClear: () -> Unit,
    onConfirm: () -> Unit
) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Ingrese su PIN",
            fontSize = 13.sp,
            color = AppColors.textSecondary
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Six dots are drawn; dot i is filled when i < pinInput.length. With 4 digits typed,
            // dots 0 to 3 are filled. Filled dots turn red while pinError is set; the rest use the
            // border colour.
            repeat(6) { i ->
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .background(
                            color = if (i < pinInput.length)
                                if (pinError) Color(0xFFC62828) else Color(0xFF285945)
                            else AppColors.border,
                            shape = CircleShape
                        )
                )
            }
        }

        // The error line appears only when pinError is true, so the pad grows by one line of text
        // on a failed attempt.
        if (pinError) {
            Text(
                text = "PIN incorrecto",
                fontSize = 11.sp,
                color = Color(0xFFC62828)
            )
        }

        Column(
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The digits 1 to 9 are split by chunked(3) into three rows of three 60dp keys. Each
            // key sends its digit string to onDigit.
            listOf("1","2","3","4","5","6","7","8","9").chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { d ->
                        Surface(
                            modifier = Modifier.size(60.dp).clickable { onDigit(d) },
                            shape = RoundedCornerShape(14.dp),
                            color = AppColors.surfaceAlt
                        ) { pinPadEntryText(d) }
                    }
                }
            }
            // Bottom row: C calls onClear, 0 goes through onDigit like the other digits, and ⌫
            // calls onDelete.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                Surface(modifier = Modifier.size(60.dp).clickable { onClear() }, shape = RoundedCornerShape(14.dp), color = AppColors.surfaceAlt) {
                    Text("C", style = MaterialTheme.typography.titleLarge, color = AppColors.textSecondary)
                }
                Surface(modifier = Modifier.size(60.dp).clickable { onDigit("0") }, shape = RoundedCornerShape(14.dp), color = AppColors.surfaceAlt) {
                    Text("0", style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)
                }
                Surface(modifier = Modifier.size(60.dp).clickable { onDelete() }, shape = RoundedCornerShape(14.dp), color = AppColors.surfaceAlt) {
                    Text("⌫", fontSize = 18.sp, color = AppColors.textSecondary)
                }
            }
        }

        // The same rule as the business dialog: 4 to 6 digits, and not while a check is running.
        val enabled = pinInput.length >= 4 && !verifying
        Button(
            onClick = onConfirm,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945))
        ) { pinPadVerifyContent(verifying) }
    }
}

// ── Tipos de método de autenticación ─────────────────────────────────────────

// Copia de AuthMethod (AuthMethod.kt, que es la que se compila): FACE es AuthMethod.FACE_ID.
// enum class AuthMethod { FACE, FINGERPRINT, PIN }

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
    // selectedMethod starts as null, which shows the "choose a method" placeholder. pinInput and
    // pinError belong to the 4-key pad below.
    var selectedMethod by remember { mutableStateOf<AuthMethod?>(null) }
    var pinInput       by remember { mutableStateOf("") }
    var pinError       by remember { mutableStateOf(false) }

    // Estado de escaneo biométrico: null=libre, "scanning"=en curso, "success"=éxito
    var biometricState by remember { mutableStateOf<String?>(null) }

    // Coroutine scope para el delay de emulación biométrica
    val scope = rememberCoroutineScope()

    // ── Dimensiones responsivas — ajustan al tamaño del diálogo ──────────────
    BoxWithConstraints {
        // Sizes scale with maxWidth, read from where this composable is placed; the Dialog opens
        // its own window. For example, 400dp gives padH 20dp, padV 16dp, headerSz 16.8sp, cardSize
        // 56dp and kbKey 24dp.
        val dialogW = maxWidth
        val padH    = dialogW * 0.05f   // padding horizontal
        val padV    = dialogW * 0.04f   // padding vertical
        // The dp number is reused as an sp value, so text sizes follow the width rather than the
        // user's font scale.
        val headerSz = (dialogW.value * 0.042f).sp
        val cardSize = dialogW * 0.14f  // tamaño de las tarjetas de selección de método

        // Local helper for the digit keys. It ignores presses once 4 digits exist, appends the
        // digit, clears the error and checks the PIN as soon as the fourth digit arrives.
        fun pressPin(d: String) {
            if (pinInput.length >= 4) return
            pinInput = pinInput + d
            pinError = false
            if (pinInput.length == 4) {
                // A match calls onAuth at once, so the confirm button below is not needed for a
                // correct PIN.
                if (pinInput == "1234") onAuth()
                else {
                    pinError = true
                    // A wrong PIN stays visible in red for 400ms, then the input and error are
                    // cleared together so the user can retype.
                    scope.launch { kotlinx.coroutines.delay(400); pinInput = ""; pinError = false }
                }
            }
        }

        // usePlatformDefaultWidth = false lets the Surface below take 95% of the window width
        // instead of the platform's narrower dialog width.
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
                        // One card per method, always in the order Rostro, Huella, PIN. The
                        // selected card gets the light primary fill and a 1.5dp primary border.
                        listOf(
                            Triple(AuthMethod.FACE_ID,     Icons.Default.Face,        "Rostro"),
                            Triple(AuthMethod.FINGERPRINT, Icons.Default.Fingerprint, "Huella"),
                            Triple(AuthMethod.PIN,         Icons.Default.Dialpad,     "PIN")
                        ).forEach { (method, icon, label) ->
                            val sel = selectedMethod == method
                            // Switching method clears the PIN and the error. biometricState is
                            // left as it is.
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
                        // Simulated face scan: the state goes to "scanning", then to "success"
                        // after 1.2s, and onAuth fires 0.7s later, 1.9s in all. No real sensor is
                        // read.
                        AuthMethod.FACE_ID -> BiometricContent(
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

                        // Same timed sequence as the face branch, with the fingerprint label and
                        // icon.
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
                                // Four boxes, one per digit. Box idx is filled with a dot when
                                // pinInput.length > idx; for "12", boxes 0 and 1 are filled.
                                repeat(4) { idx ->
                                    Surface(
                                        shape    = RoundedCornerShape(12.dp),
                                        color    = if (pinInput.length > idx) Color.White else AppColors.surfaceAlt,
                                        border   = BorderStroke(
                                            1.dp,
                                            when {
                                                // The error colour wins over the filled colour, so
                                                // all four borders turn red during the 400ms error
                                                // window.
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

                            // The hint shows the error, or a prompt while fewer than 4 digits
                            // exist, or nothing once 4 correct-length digits are in.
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
                            // A 3×4 grid in which the last row holds backspace, 0 and an empty
                            // cell. The empty string draws a spacer instead of a key.
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                listOf(
                                    listOf("1","2","3"), listOf("4","5","6"),
                                    listOf("7","8","9"), listOf("⌫","0","")
                                ).forEach { row ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                        row.forEach { k ->
                                            if (k.isEmpty()) {
                                                // The spacer is half a key wide, so the bottom row
                                                // is narrower than the digit rows.
                                                Spacer(Modifier.size(kbKey * 0.5f))
                                            } else {
                                                // Backspace clears the error as well. dropLast on an
                                                // empty string returns an empty string, so repeated
                                                // presses are harmless.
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
                                // The button is shown only with 4 digits and no error. Its click
                                // repeats the same comparison pressPin already made; a mismatch
                                // does nothing here.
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

                        // Placeholder shown until a method card is tapped; its height is 1.8 ×
                        // cardSize, so the dialog keeps a similar size.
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

                    // The full-width cancel button calls onCancel, the same as the close icon and
                    // a dismiss request.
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
    // Stateless view for the biometric methods. The caller owns state and moves it forward; this
    // view only draws it and calls onStart from the start button. The circle's fill, border and
    // centre content all switch on the same three cases.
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
            // "scanning" shows a spinner, "success" shows a check mark, and any other value,
            // including null or "idle", shows the method's own icon.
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

        // The start button exists only in the idle case, so onStart cannot fire again while a scan
        // is running or after it succeeds.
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

// Copia de AuthMethod (AuthMethod.kt, que es la que se compila).
// private enum class AuthMethod { PIN, FINGERPRINT, FACE_ID }

// ─── Employee Auth Dialog ─────────────────────────────────────────────────────

@Composable
fun EmployeeAuthDialog(
    employee: SalespersonSummary,
    apiBaseUrl: String,
    accessToken: String,
    onAuthenticated: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The list holds only PIN, so selectedMethod starts at PIN and the method selector below
    // (shown only for more than one method) stays hidden.
    val authMethods  = listOf(AuthMethod.PIN)
    val selectedMethod = remember { mutableStateOf(authMethods.first()) }
    val pinInput       = remember { mutableStateOf("") }
    val pinError       = remember { mutableStateOf(false) }
    val verifying      = remember { mutableStateOf(false) }
    // bioState uses "idle" rather than null; BiometricContent treats it as its default,
    // start-button case.
    val bioState       = remember { mutableStateOf("idle") }
    val scope          = rememberCoroutineScope()

    // confirmButton is empty: the only actions are the pad's confirm and the "Cancelar" text, plus
    // dismissal.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton    = {},
        containerColor   = Color.White,
        shape            = RoundedCornerShape(16.dp),
        text = {
            Column(
                modifier            = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header
                Icon(Icons.Default.Security, null, tint = brandColors.success,
                    modifier = Modifier.size(40.dp))
                Text("Verificacion de identidad", color = Color(0xFF16212B),
                    fontSize = 17.sp, fontWeight = FontWeight.Bold)
                Text(employee.name, color = AppColors.textSecondary, fontSize = 14.sp)

                // Method selector (shown only if more than one method available)
                if (authMethods.size > 1) {
                    // Each chip clears the PIN and the error when chosen, as the first dialog's
                    // cards do.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment     = Alignment.Top,
                    ) {
                        authMethods.forEach { method ->
                            val selected = selectedMethod.value == method
                            Surface(
                                modifier = Modifier.clickable {
                                    selectedMethod.value = method
                                    pinInput.value = ""
                                    pinError.value = false
                                },
                                shape    = RoundedCornerShape(10.dp),
                                color    = if (selected) Color(0xFF285945) else AppColors.surfaceAlt,
                            ) {
                                Text(method.name, modifier = Modifier.padding(8.dp),
                                    color = if (selected) Color.White else AppColors.textSecondary,
                                    fontSize = 12.sp)
                            }
                        }
                    }
                }

                HorizontalDivider(color = AppColors.border)

                // Content based on selected method
                when (selectedMethod.value) {
                    // The pad's callbacks change this dialog's state directly. Digits go through
                    // onPinChanged, which has no length cap, and delete only trims when there is
                    // text.
                    AuthMethod.PIN -> PinPadContent(
                        pinInput       = pinInput.value,
                        pinError       = pinError.value,
                        verifying      = verifying.value,
                        onDigit        = { d -> onPinChanged(pinInput, pinError, d) },
                        onDelete       = { if (pinInput.value.isNotEmpty()) pinInput.value = pinInput.value.dropLast(1) },
                        onClear        = { pinInput.value = ""; pinError.value = false },
                        onConfirm      = {
                            // Server check with the offline fallback (LocalPinStore / the employee's hash).
                            scope.launch {
                                // verifying is set inside the coroutine, and the pad disables
                                // confirm only once verifying is true.
                                verifying.value = true
                                // employeeAuthDialogSubmit receives the state holders and writes
                                // the outcome to them.
                                employeeAuthDialogSubmit(onAuthenticated, apiBaseUrl, accessToken, employee, pinInput, pinError, verifying)
                            }
                        },
                    )
                    // Biometric branches only show a notice. Their start button switches back to
                    // PIN and resets bioState.
                    AuthMethod.FINGERPRINT -> BiometricContent(
                        label   = "Biometría no disponible: usa el PIN",
                        icon    = Icons.Default.Fingerprint,
                        state   = bioState.value,
                        onStart = { selectedMethod.value = AuthMethod.PIN; bioState.value = "idle" },
                    )
                    AuthMethod.FACE_ID -> BiometricContent(
                        label   = "Face ID no disponible: usa el PIN",
                        icon    = Icons.Default.Face,
                        state   = bioState.value,
                        onStart = { selectedMethod.value = AuthMethod.PIN; bioState.value = "idle" },
                    )
                }

                // Cancel
                Text("Cancelar", color = AppColors.textSecondary, fontSize = 12.sp,
                    modifier = Modifier.clickable { onDismiss() }.padding(8.dp))
            }
        },
    )
}

/**
 * Appends the digit and clears the error. It does not limit length; PinPadContent draws only six
 * dots.
 */
private fun onPinChanged(pinInput: MutableState<String>, pinError: MutableState<Boolean>, digit: String) {
    pinInput.value = pinInput.value + digit
    pinError.value = false
}

/**
 * Launches a server check of the current pin for employee.id. true calls onAuthenticated. false or
 * any Exception marks the error and clears the input, so a network failure looks the same as a
 * wrong PIN.
 */
private fun verifyPin(
    scope: CoroutineScope,
    verifying: MutableState<Boolean>,
    onAuthenticated: () -> Unit,
    apiBaseUrl: String,
    accessToken: String,
    employee: SalespersonSummary,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
) {
    scope.launch {
        verifying.value = true
        try {
            // pinInput.value is read when the block runs, so the PIN sent is the one present at
            // that moment.
            val ok = withContext(Dispatchers.IO) {
                // The request runs on Dispatchers.IO so it never blocks the main thread.
                ErpApi.verifySalespersonPin(apiBaseUrl, accessToken, employee.id, pinInput.value)
            }
            if (ok) onAuthenticated()
            else { pinError.value = true; pinInput.value = "" }
        } catch (_: Exception) {
            pinError.value = true; pinInput.value = ""
        } finally {
            // verifying is reset in finally, so the spinner stops on success, failure and
            // exception alike.
            verifying.value = false
        }
    }
}

/** Content of the business access PIN dialog: header, PIN pad and cancel action. */
@Composable
private fun BusinessAccessPinDialogContent(
    businessName: String,
    scope: CoroutineScope,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onVerified: () -> Unit,
    onDismiss: () -> Unit,
    pinInput: MutableState<String>,
    pinError: MutableState<Boolean>,
    verifying: MutableState<Boolean>
) {
    // Column view over caller-owned state, with a lock icon, title, business name, PIN pad and
    // cancel text. Unlike BusinessAccessPinDialog, confirm calls ErpApi.verifyBusinessAccessPin
    // directly with no offline fallback.
    Column(
        modifier = Modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Icon(
            imageVector = Icons.Default.Lock,
            contentDescription = null,
            tint = brandColors.success,
            modifier = Modifier.size(40.dp)
        )
        Text(
            "Acceso al negocio",
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = Color(0xFF16212B)
        )
        Text(
            businessName,
            fontSize = 14.sp,
            color = AppColors.textSecondary
        )

        HorizontalDivider(color = AppColors.border)

        // Digits are capped at 6 here; delete and clear follow the same rules as in the employee
        // dialog.
        PinPadContent(
            pinInput = pinInput.value,
            pinError = pinError.value,
            verifying = verifying.value,
            onDigit = { digit ->
                // The PIN holds at most 6 digits
                if (pinInput.value.length < 6) {
                    pinInput.value += digit
                    pinError.value = false
                }
            },
            onDelete = {
                if (pinInput.value.isNotEmpty()) {
                    pinInput.value = pinInput.value.dropLast(1)
                }
            },
            onClear = {
                pinInput.value = ""
                pinError.value = false
            },
            onConfirm = {
                verifying.value = true
                scope.launch {
                    try {
                        // The call runs on the given scope without a dispatcher switch. Its PIN is
                        // read when the coroutine starts.
                        if (ErpApi.verifyBusinessAccessPin(apiBaseUrl, accessToken, businessId, pinInput.value)) {
                            onVerified()
                        } else {
                            // A rejected PIN clears the input so the user retypes from empty.
                            pinError.value = true
                            pinInput.value = ""
                        }
                    } catch (_: Exception) {
                        // Any Exception is shown exactly like a rejected PIN.
                        pinError.value = true
                        pinInput.value = ""
                    } finally {
                        // Reset in finally, so confirm is enabled again after any outcome.
                        verifying.value = false
                    }
                }
            }
        )

        Text(
            "Cancelar",
            fontSize = 12.sp,
            color = AppColors.textSecondary,
            modifier = Modifier.clickable(onClick = onDismiss).padding(8.dp)
        )
    }
}

/**
 * Plain read and write wrappers around the three MutableState holders; each touches only the
 * holder it is given.
 */
fun businessAccessPinDialogPinInput(pinInput: MutableState<String>): String {
    return pinInput.value
}

fun setBusinessAccessPinDialogPinInput(pinInput: MutableState<String>, value: String) {
    pinInput.value = value
}

private fun businessAccessPinDialogPinError(pinError: MutableState<Boolean>): Boolean {
    return pinError.value
}

fun setBusinessAccessPinDialogPinError(pinError: MutableState<Boolean>, value: Boolean) {
    pinError.value = value
}

private fun businessAccessPinDialogVerifying(verifying: MutableState<Boolean>): Boolean {
    return verifying.value
}

fun setBusinessAccessPinDialogVerifying(verifying: MutableState<Boolean>, value: Boolean) {
    verifying.value = value
}

/**
 * Forwards its arguments unchanged, in the same order, to BusinessAccessPinDialog.
 */
@Composable
private fun recomposeBusinessAccessPinDialog(businessName        : String,
                                              apiBaseUrl          : String,
                                              accessToken         : String,
                                              businessId          : String,
                                              onVerified          : () -> Unit,
                                              onDismiss           : () -> Unit) {
    BusinessAccessPinDialog(
        businessName, apiBaseUrl, accessToken, businessId, onVerified, onDismiss,
    )
}

/**
 * Centres one digit label inside a PinPadContent key.
 */
@Composable
private fun pinPadEntryText(d: String) {
    Box(contentAlignment = Alignment.Center) {
        Text(
            text       = d,
            fontSize   = 20.sp,
            fontWeight = FontWeight.SemiBold,
            color      = Color(0xFF16212B),
        )
    }
}

/**
 * The RowScope receiver matches the Button content lambda it is called from. It shows a white
 * spinner while verifying and the label otherwise.
 */
@Composable
private fun RowScope.pinPadVerifyContent(verifying: Boolean) {
    if (verifying) CircularProgressIndicator(
        Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp,
    )
    else Text("VERIFICAR", fontWeight = FontWeight.Bold, fontSize = 14.sp)
}

/**
 * Forwards all seven arguments unchanged to PinPadContent.
 */
@Composable
private fun recomposePinPadContent(pinInput  : String,
                                    pinError  : Boolean,
                                    verifying : Boolean,
                                    onDigit   : (String) -> Unit,
                                    onDelete  : () -> Unit,
                                    onClear   : () -> Unit,
                                    onConfirm : () -> Unit) {
    PinPadContent(
        pinInput, pinError, verifying, onDigit, onDelete, onClear, onConfirm,
    )
}

/**
 * Takes a non-null state, which BiometricContent accepts as its nullable String parameter.
 */
@Composable
private fun recomposeBiometricContent(label   : String,
                                       icon    : ImageVector,
                                       state   : String,
                                       onStart : () -> Unit) {
    BiometricContent(
        label, icon, state, onStart,
    )
}
