/*
 * Shows a dialog for getting a sales receipt again, either by sharing it as a PDF or by printing
 * it. ReprintReceiptDialog wraps IopAlertDialog and puts two full-width buttons in its extra
 * content. The share button calls onShare directly. The print button runs the suspending onPrint
 * on a scope tied to the dialog, passing shareMode, and shows any string it returns below the
 * buttons. Two remembered states, printing and printResult, drive the spinner, the print button's
 * enabled flag and that message.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowLeft
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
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
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState
import java.time.LocalDate
import java.time.YearMonth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import cl.teldarix.erp.core.ui.format.formatCurrency
import androidx.compose.foundation.BorderStroke
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import cl.teldarix.erp.core.ui.format.formatIsoToChilean
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextStyle

// The second ReprintReceiptDialog (share PDF, IopAlertDialog) of the .4 piece: a copy of the one in
// GestionVentasComponents.kt, left out of the build.

@Composable
fun ReprintReceiptDialog(
    shareMode: Boolean, inParksAuthConfigured: Boolean,
    selectedPrinterName: String?, onPrint: suspend (Boolean) -> String?, onPickPrinter: () -> Unit,
    onShare: () -> Unit, onDismiss: () -> Unit,
) {
    // While true, the print button is disabled and shows a spinner, so once the dialog recomposes
    // further taps cannot start another onPrint.
    var printing by remember { mutableStateOf(false) }
    // Holds the last string onPrint returned; null shows no message line. Being remembered, it is
    // lost when the dialog leaves composition.
    var printResult by remember { mutableStateOf<String?>(null) }
    // Coroutines launched here are cancelled when the dialog leaves composition, so a print still
    // in progress stops if the dialog is closed.
    val scope = rememberCoroutineScope()
    // The confirm button ("Cerrar") and an outside dismissal both end in onDismiss, so both close
    // the dialog the same way.
    IopAlertDialog(
        onDismiss = onDismiss,
        title = "Re-imprimir boleta",
        subtitle = "Elige cómo obtener el comprobante.",
        icon = Icons.Rounded.Print,
        iconTint = OkColor, iconBg = Color(0xFFF3FFBD),
        surfaceColor = Color.White, textColor = IopColors.Charcoal, subtitleColor = IopColors.Gray,
        confirmLabel = "Cerrar",
        confirmColor = OkColor,
        confirmEnabled = true,
        onConfirm = { onDismiss() },
        extraContent = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
                // Sharing keeps no progress state here; all work and feedback are left to onShare.
                Button(onClick = onShare, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)) {
                    Text("Compartir PDF del comprobante")
                }
                // Printing runs in a coroutine; the state is reset even if it fails.
                Button(onClick = {
                    scope.launch {
                        // Set inside the coroutine, just before the suspending call, so the
                        // spinner appears for the length of onPrint.
                        printing = true
                        try {
                            // Each call replaces the previous message. Returning null clears it,
                            // and any non-null text, such as a status, appears below the buttons.
                            // If onPrint throws, nothing is assigned and the old message stays.
                            printResult = onPrint(shareMode)
                        } finally {
                            // The finally block also runs on cancellation, so printing is reset
                            // whether onPrint returns, throws or is cancelled.
                            printing = false
                        }
                    }
                }, enabled = !printing, modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(8.dp)) {
                    // The spinner replaces the label rather than sitting beside it, so the button
                    // keeps one child.
                    if (printing) {
                        // The 16.dp size and 2.dp stroke keep the spinner within the button's text
                        // height, and white contrasts with the filled button.
                        CircularProgressIndicator(Modifier.size(16.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("Imprimir comprobante")
                    }
                }
                // Labels are not shown when printResult is null, so the column holds only the two
                // buttons until a print returns text.
                printResult?.let { Text(it, style = MaterialTheme.typography.labelSmall) }
            }
        },
    )
}
