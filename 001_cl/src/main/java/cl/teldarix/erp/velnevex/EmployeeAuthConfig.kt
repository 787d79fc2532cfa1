package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.launch

/** Roles que se pueden asignar a un empleado, con su nombre visible. */
internal val employeeRoles = listOf("EMPLOYEE" to "Empleado", "MANAGER" to "Encargado", "ADMIN" to "Administrador")

/**
 * Ficha de un empleado en dos pasos: "data" (nombre, email, rol; Continuar guarda) y "auth" (PIN,
 * huella y FaceID). [onChanged] recarga los datos tras cada cambio guardado.
 */
@Composable
fun EmployeeAuthConfigDialog(
    employee: SalespersonSummary,
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val step = remember { mutableStateOf("data") }
    val editName = remember { mutableStateOf(employee.name) }
    val editEmail = remember { mutableStateOf(employee.email) }
    val editRole = remember { mutableStateOf(employee.role) }
    val method = remember { mutableStateOf("PIN") }
    val pinInput = remember { mutableStateOf("") }
    val pinConfirm = remember { mutableStateOf("") }
    val pinStep = remember { mutableStateOf("enter") }
    val loading = remember { mutableStateOf(false) }
    val successMessage = remember { mutableStateOf<String?>(null) }
    val errorMessage = remember { mutableStateOf<String?>(null) }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(employee.name, fontWeight = FontWeight.SemiBold) },
        text = {
            Column(
                Modifier.width(420.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (step.value == "data") {
                    OutlinedTextField(editName.value, { editName.value = it }, label = EmployeeAuthConfigTexts.nameLabel,
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    OutlinedTextField(editEmail.value, { editEmail.value = it }, label = EmployeeAuthConfigTexts.emailLabel,
                        singleLine = true, modifier = Modifier.fillMaxWidth())
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        employeeRoles.forEach { (role, label) ->
                            FilterChip(editRole.value == role, { editRole.value = role }, label = { Text(label) })
                        }
                    }
                } else {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        listOf("PIN" to "PIN", "FINGERPRINT" to "Huella", "FACE_ID" to "Face ID").forEach { (id, label) ->
                            FilterChip(method.value == id, { method.value = id; errorMessage.value = null }, label = { Text(label) })
                        }
                    }
                    when (method.value) {
                        "PIN" -> if (pinStep.value == "done") {
                            Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE8F5E9), content = EmployeeAuthConfigTexts.pinConfiguredCard)
                            Button(onClick = { pinStep.value = "enter"; pinInput.value = ""; pinConfirm.value = "" }, content = EmployeeAuthConfigTexts.doneText)
                        } else {
                            PinCfg(
                                employee.hasPin, pinInput.value, pinConfirm.value, pinStep.value,
                                onPinInput = { pinInput.value = it }, onPinConfirm = { pinConfirm.value = it }, onPinStep = { pinStep.value = it },
                                onSet = {
                                    errorMessage.value = null
                                    successMessage.value = null
                                    when {
                                        pinStep.value == "enter" && pinInput.value.length in 4..8 -> pinStep.value = "confirm"
                                        pinStep.value == "enter" -> errorMessage.value = "El PIN debe tener entre 4 y 8 dígitos"
                                        pinConfirm.value != pinInput.value -> { errorMessage.value = "Los PIN no coinciden"; pinConfirm.value = "" }
                                        else -> {
                                            loading.value = true
                                            scope.launch { saveSalespersonPin(apiBaseUrl, accessToken, employee, pinInput, onChanged, pinStep, errorMessage, loading) }
                                        }
                                    }
                                },
                                onClear = {
                                    loading.value = true
                                    scope.launch {
                                        removeSalespersonPin(apiBaseUrl, accessToken, employee, onChanged, successMessage, errorMessage, loading)
                                    }
                                },
                            )
                            if (pinStep.value == "confirm") {
                                TextButton(onClick = { pinStep.value = "enter"; pinConfirm.value = "" }, content = EmployeeAuthConfigTexts.pinConfirmBackText)
                            }
                        }
                        "FINGERPRINT" -> {
                            Surface(
                                shape = RoundedCornerShape(10.dp), color = AppColors.surfaceAlt,
                                content = if (employee.hasFingerprint) EmployeeAuthFaceHuellaCards.fingerprintConfiguredCard
                                else EmployeeAuthFaceHuellaCards.fingerprintMissingCard,
                            )
                            HuellaCfg(employee.hasFingerprint, employee)
                        }
                        else -> {
                            Surface(
                                shape = RoundedCornerShape(10.dp), color = AppColors.surfaceAlt,
                                content = if (employee.hasFaceId) EmployeeAuthFaceHuellaCards.faceIdConfiguredCard
                                else EmployeeAuthFaceHuellaCards.faceIdMissingCard,
                            )
                            FaceCfg(
                                employee.hasFaceId, employee, apiBaseUrl, accessToken, businessId, loading.value,
                                onLoading = { loading.value = it },
                                onError = { errorMessage.value = it },
                                onSuccess = { successMessage.value = it; onChanged() },
                            )
                        }
                    }
                }
                successMessage.value?.let { Text(it, color = Color(0xFF2E7D32), fontSize = 12.sp) }
                errorMessage.value?.let { Text(it, color = AppColors.danger, fontSize = 12.sp) }
            }
        },
        confirmButton = {
            if (step.value == "data") {
                Button(
                    enabled = !loading.value && editName.value.isNotBlank(),
                    onClick = {
                        errorMessage.value = null
                        if (editName.value.trim() == employee.name && editEmail.value.trim() == employee.email && editRole.value == employee.role) {
                            step.value = "auth"
                        } else {
                            loading.value = true
                            scope.launch {
                                updateSalesperson(apiBaseUrl, accessToken, employee, editName, editEmail, editRole,
                                    { step.value = "auth"; onChanged() }, successMessage, errorMessage, loading)
                            }
                        }
                    },
                    content = EmployeeAuthConfigTexts.continueText,
                )
            } else {
                TextButton(onClick = { step.value = "data"; successMessage.value = null; errorMessage.value = null },
                    content = EmployeeAuthConfigTexts.dataStepBackText)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss, content = EmployeeAuthConfigTexts.closeText) },
    )
}
