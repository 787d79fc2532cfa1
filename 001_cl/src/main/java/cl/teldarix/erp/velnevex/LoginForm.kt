/*
 * Renders the login card and its password recovery flow as one composable whose state lives in
 * remembered MutableStates. A step string picks the card's body: the login form, then code entry,
 * then a new-password pair. Each recovery action is launched on the composition's coroutine scope
 * and handed the states it may change. Login saves the session through SessionManager before
 * calling onLoggedIn, and an exception from either ends up in the error text. The small private
 * composables below only lay out titles, errors, fields and the back/submit pair.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.components.BrandBlock
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import velnevex.composeapp.generated.resources.Res
import velnevex.composeapp.generated.resources.login_background

/**
 * Inicio de sesión: servidor, correo y contraseña, el acuerdo de usuario final y la recuperación
 * de contraseña en tres pasos ("login" → "code" → "reset" → "login"). [onLoggedIn] recibe la URL
 * del servidor y la respuesta del login, ya guardada en SessionManager; si lanza, su mensaje se
 * muestra aquí.
 */
@Composable
internal fun LoginScreen(
    initialApiBaseUrl: String,
    initialError: String? = null,
    onLoggedIn: suspend (apiBaseUrl: String, login: LoginResponse) -> Unit,
) {
    val scope = rememberCoroutineScope()
    val apiBaseUrl = remember { mutableStateOf(initialApiBaseUrl) }
    // Prefills the email from the last saved login, or leaves it empty when none is stored.
    val email = remember { mutableStateOf(SessionManager.getLoginData()?.email.orEmpty()) }
    val password = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    // Starts with initialError so a message from the caller shows on first render; the next login
    // attempt clears it.
    val error = remember { mutableStateOf(initialError) }
    val showAgreement = remember { mutableStateOf(false) }
    // Recuperación de contraseña.
    val step = remember { mutableStateOf("login") }
    // Shared by all three recovery actions and set to true before each launch, so the step button
    // disables at once; stepNotice and stepError likewise serve every step.
    val stepLoading = remember { mutableStateOf(false) }
    val stepNotice = remember { mutableStateOf<String?>(null) }
    val stepError = remember { mutableStateOf<String?>(null) }
    // Kept across steps: the reset step passes this same state along with the new password, and
    // going back does not clear it.
    val codeInput = remember { mutableStateOf("") }
    val newPassword = remember { mutableStateOf("") }
    val confirmPassword = remember { mutableStateOf("") }

    // The button and both key handlers call this; the loading check drops repeat calls while a
    // request runs, whichever caller fires.
    val submitLogin: () -> Unit = submit@{
        if (loading.value) return@submit
        // The password is tested with isEmpty, not isBlank, so a password made only of spaces is
        // sent; the email needs at least one non-blank character.
        if (email.value.isBlank() || password.value.isEmpty()) {
            error.value = "Ingresa tu correo y contraseña."
            return@submit
        }
        loading.value = true
        error.value = null
        // Clears any recovery notice left from an earlier step before a new attempt.
        stepNotice.value = null
        scope.launch {
            try {
                val login = ErpApi.login(apiBaseUrl.value, email.value, password.value)
                // The session is saved before onLoggedIn runs, so it stays stored even if
                // onLoggedIn throws; email and server URL are trimmed here, while the login call
                // above receives them as typed.
                SessionManager.saveLoginData(
                    email.value.trim(),
                    login.accessToken,
                    apiJson.encodeToString(AuthUser.serializer(), login.user),
                    apiBaseUrl.value.trim(),
                )
                onLoggedIn(apiBaseUrl.value.trim(), login)
            } catch (e: Exception) {
                // Exceptions from the API call, the save or onLoggedIn all end here; a null
                // message falls back to the generic text.
                error.value = e.message ?: "No se pudo iniciar sesión."
            } finally {
                // Runs on success and failure alike, so the button is always re-enabled once the
                // coroutine finishes.
                loading.value = false
            }
        }
    }

    // The brand colour fills behind the cropped image, and the card is a fixed 420 dp column
    // centred on top.
    Box(Modifier.fillMaxSize().background(brandColors.sidebarBg), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(Res.drawable.login_background),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Padding comes before verticalScroll, so the 28 dp inset stays fixed and only the content
        // inside it scrolls when the window is short.
        Column(
            modifier = Modifier
                .width(420.dp)
                .background(AppColors.surface, RoundedCornerShape(20.dp))
                .padding(28.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            BrandBlock()
            // Any step value other than code or reset renders the login title and form, so login
            // is also the fallback.
            when (step.value) {
                "code" -> ResetStepTitle("Ingresa el código que recibiste en ${email.value.trim()}")
                "reset" -> ResetStepTitle("Elige tu nueva contraseña")
                else -> Text("Iniciar sesión", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
            }
            // Rendered on every step, so a notice set by one recovery action stays visible after
            // the step changes.
            stepNotice.value?.let { Text(it, color = brandColors.success, fontSize = 13.sp) }
            when (step.value) {
                "code" -> {
                    // Test tags on each field and on the error text give UI tests stable handles.
                    LoginField(codeInput, "Código de verificación", "login-code")
                    stepError.value?.let { ErrorText(it) }
                    // Back returns to login and clears the step error but leaves stepNotice and
                    // codeInput unchanged.
                    StepButtons(
                        label = "Validar código",
                        loading = stepLoading.value,
                        onBack = { step.value = "login"; stepError.value = null },
                    ) {
                        // Set before launch, not inside the coroutine, so the button disables in
                        // the same frame; the action is then handed stepLoading along with the
                        // other states.
                        stepLoading.value = true
                        scope.launch {
                            validateResetCodeAction(
                                apiBaseUrl.value, email.value.trim(), codeInput, stepLoading, stepError,
                                stepNotice, step, newPassword, confirmPassword,
                            )
                        }
                    }
                }
                "reset" -> {
                    LoginField(newPassword, "Nueva contraseña", "login-new-password", secret = true)
                    LoginField(confirmPassword, "Confirmar contraseña", "login-confirm-password", secret = true)
                    stepError.value?.let { ErrorText(it) }
                    StepButtons(
                        label = "Cambiar contraseña",
                        loading = stepLoading.value,
                        onBack = { step.value = "login"; stepError.value = null },
                    ) {
                        // Checked locally before any request; an empty password also reports the
                        // mismatch message because both cases share one branch.
                        if (newPassword.value.isEmpty() || newPassword.value != confirmPassword.value) {
                            stepError.value = "Las contraseñas no coinciden."
                        } else {
                            stepLoading.value = true
                            scope.launch {
                                // The lambda lets the action write into the login password field,
                                // the only login state it receives.
                                resetPasswordWithCodeAction(
                                    apiBaseUrl.value, email.value.trim(), codeInput, newPassword,
                                    { password.value = it }, stepLoading, step, confirmPassword, stepNotice, stepError,
                                )
                            }
                        }
                    }
                }
                else -> {
                    // The placeholder shows the default server only while the field is empty;
                    // submitLogin reads apiBaseUrl.value, never the placeholder.
                    LoginField(apiBaseUrl, "Servidor", "login-server", placeholder = DEFAULT_ERP_API_BASE_URL)
                    LoginField(
                        email, "Correo", "login-email",
                        modifier = Modifier.onPreviewKeyEvent(EnterKeySubmitHandlerA(submitLogin)),
                        keyboardType = KeyboardType.Email,
                    )
                    LoginField(
                        password, "Contraseña", "login-password", secret = true,
                        modifier = Modifier.onPreviewKeyEvent(EnterKeySubmitHandlerB(submitLogin)),
                    )
                    error.value?.let { ErrorText(it) }
                    Button(
                        onClick = submitLogin,
                        enabled = !loading.value,
                        modifier = Modifier.fillMaxWidth().testTag("login-submit"),
                        colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                    ) {
                        if (loading.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), color = AppColors.surface, strokeWidth = 2.dp)
                        } else {
                            Text("Ingresar")
                        }
                    }
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        // Needs an email because the reset request is made for the trimmed address
                        // typed here.
                        TextButton(onClick = {
                            if (email.value.isBlank()) {
                                error.value = "Ingresa tu correo para recuperar la contraseña."
                            } else {
                                error.value = null
                                stepError.value = null
                                stepLoading.value = true
                                scope.launch {
                                    requestPasswordResetAction(
                                        apiBaseUrl.value, email.value.trim(), stepLoading, stepNotice, stepError, step, codeInput,
                                    )
                                    // stepError is rendered only on the code and reset steps, so a
                                    // failure while still on the login step is copied into error
                                    // to become visible.
                                    stepError.value?.let { error.value = it }
                                }
                            }
                        }) { Text("¿Olvidaste tu contraseña?", fontSize = 13.sp) }
                        TextButton(onClick = { showAgreement.value = true }) {
                            Text("Acuerdo de usuario final", fontSize = 13.sp)
                        }
                    }
                }
            }
        }
    }

    // Title, body and button content come from LoginScreenSlots; dismissing and confirming both
    // just close the dialog.
    if (showAgreement.value) {
        AlertDialog(
            onDismissRequest = { showAgreement.value = false },
            confirmButton = {
                Button(
                    onClick = { showAgreement.value = false },
                    colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
                    content = LoginScreenSlots.understoodText,
                )
            },
            title = LoginScreenSlots.agreementTitle,
            text = LoginScreenSlots.agreementBody,
        )
    }
}

@Composable
private fun ResetStepTitle(text: String) {
    // Shared heading for the code and reset steps: a fixed title with the step's hint below it.
    Text("Recuperar contraseña", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppColors.textPrimary)
    Text(text, fontSize = 13.sp, color = AppColors.textSecondary)
}

@Composable
private fun ErrorText(text: String) {
    Text(text, color = brandColors.error, fontSize = 13.sp, modifier = Modifier.testTag("login-error"))
}

@Composable
private fun LoginField(
    state: MutableState<String>,
    label: String,
    tag: String,
    modifier: Modifier = Modifier,
    secret: Boolean = false,
    placeholder: String? = null,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // secret forces password masking and the Password keyboard, overriding keyboardType; a null
    // placeholder passes no placeholder slot at all.
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (secret) KeyboardType.Password else keyboardType),
        modifier = modifier.fillMaxWidth().testTag(tag),
    )
}

@Composable
private fun StepButtons(label: String, loading: Boolean, onBack: () -> Unit, onSubmit: () -> Unit) {
    // Back stays enabled while loading; only the submit button disables and switches to the
    // sending label.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = onBack) { Text("Volver") }
        Button(
            onClick = onSubmit,
            enabled = !loading,
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.accent),
        ) { Text(if (loading) "Enviando…" else label) }
    }
}
