/*
 * Draws two pieces of the employee authentication settings with Compose: a status chip whose
 * colours and icon follow one Boolean, and a PIN entry pad. The pad keeps no state of its own.
 * Each key press builds the new digit string from the parameters and hands it to a callback, so
 * nothing changes on screen until the caller recomposes with the updated value. Saving, confirming
 * and removing the PIN are left to the onSet and onClear callbacks. These take no arguments, so
 * they must read the caller's own PIN state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backspace
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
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
 * cfg picks one of two palettes for the background, icon and text together. The icon has no
 * content description, so the label is the chip's only text.
 */
@Composable
fun AuthStatusChip(label: String, cfg: Boolean) {
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = if (cfg) Color(0xFFE8F5E9) else Color(0xFFFFEBEE)
    ) {
        Row(modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Icon(if (cfg) Icons.Default.CheckCircle else Icons.Default.Cancel, null,
                modifier = Modifier.size(14.dp),
                tint = if (cfg) Color(0xFF2E7D32) else Color(0xFFC62828))
            Text(label, color = if (cfg) Color(0xFF2E7D32) else Color(0xFFC62828),
                fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// ══════════════════════════════════════════════════════════════════════════════
// PIN CFG
// ══════════════════════════════════════════════════════════════════════════════
@Composable
fun PinCfg(hasPin: Boolean, pinInput: String, pinConfirm: String, pinStep: String,
           onPinInput: (String) -> Unit, onPinConfirm: (String) -> Unit, onPinStep: (String) -> Unit,
           onSet: () -> Unit, onClear: () -> Unit) {
    // Stateless PIN pad. The caller owns pinInput, pinConfirm and pinStep and must pass back every
    // value it receives through onPinInput and onPinConfirm. When pinStep is "enter", the keys edit
    // pinInput. Any other pinStep value sends them to pinConfirm, the confirmation entry.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The green banner, and the Eliminar PIN button at the bottom, appear only when hasPin is
        // true. With no PIN stored, the user can only create one.
        if (hasPin) Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFE8F5E9)) {
            Row(modifier = Modifier.padding(10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.CheckCircle, null, tint = Color(0xFF2E7D32), modifier = Modifier.size(16.dp))
                Text("PIN configurado", modifier = Modifier.weight(1f),
                    fontSize = 12.sp, fontWeight = FontWeight.SemiBold, color = Color(0xFF2E7D32))
            }
        }
        // hasPin chooses between the change and create wording only during the enter step. The
        // confirmation heading is the same in both cases.
        Text(
            if (pinStep == "enter") (if (hasPin) "Cambiar PIN (4-8 digitos)" else "Crear PIN (4-8 digitos)")
            else "Confirmar PIN",
            fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = AppColors.textSecondary
        )
        // Dots
        val inp = if (pinStep == "enter") pinInput else pinConfirm
        // The row always shows eight dots, the most digits the pad accepts. The first inp.length
        // dots are filled. For example, inp "123" fills dots 0 to 2 and leaves five grey, while
        // any string of eight or more fills all eight.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) {
            repeat(8) { i ->
                Box(modifier = Modifier.size(14.dp).padding(2.dp)
                    .background(if (i < inp.length) Color(0xFF285945) else AppColors.border, CircleShape))
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // chunked(3) splits the nine digits into the rows 1-3, 4-6 and 7-9. The bottom row
            // with CE, 0 and backspace is built separately below.
            listOf("1","2","3","4","5","6","7","8","9").chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    row.forEach { d ->
                        Surface(modifier = Modifier.size(52.dp).clickable {
                            // The digit is appended only while the active string is shorter than
                            // 8, so entry stops at eight digits. The four-digit minimum named in
                            // the heading is not checked here.
                            if (pinStep == "enter") { if (pinInput.length < 8) onPinInput(pinInput + d) }
                            else if (pinConfirm.length < 8) onPinConfirm(pinConfirm + d)
                        }, shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) {
                            Box(contentAlignment = Alignment.Center) { Text(d, fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
                        }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // CE empties only the active string. The other string is left as it is, so
                // clearing during confirmation keeps pinInput.
                Surface(modifier = Modifier.size(52.dp).clickable { if (pinStep == "enter") onPinInput("") else onPinConfirm("") },
                    shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) {
                    Box(contentAlignment = Alignment.Center) { Text("CE", fontSize = 12.sp, color = AppColors.textSecondary) }
                }
                // The 0 key follows the same append-with-cap rule as the loop's digit keys. It is
                // written out here because it sits between CE and backspace.
                Surface(modifier = Modifier.size(52.dp).clickable {
                    if (pinStep == "enter") { if (pinInput.length < 8) onPinInput(pinInput + "0") }
                    else if (pinConfirm.length < 8) onPinConfirm(pinConfirm + "0")
                }, shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) {
                    Box(contentAlignment = Alignment.Center) { Text("0", fontSize = 18.sp, fontWeight = FontWeight.SemiBold) }
                }
                Surface(modifier = Modifier.size(52.dp).clickable {
                    // Backspace drops the last character of the active string. When that string is
                    // already empty it does nothing, so the callback is never called with an
                    // unchanged value.
                    if (pinStep == "enter") { if (pinInput.isNotEmpty()) onPinInput(pinInput.dropLast(1)) }
                    else if (pinConfirm.isNotEmpty()) onPinConfirm(pinConfirm.dropLast(1))
                }, shape = RoundedCornerShape(12.dp), color = AppColors.surfaceAlt) {
                    Box(contentAlignment = Alignment.Center) {
                        Icon(Icons.Default.Backspace, null, modifier = Modifier.size(18.dp), tint = AppColors.textSecondary)
                    }
                }
            }
        }
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // onSet is called with no arguments at every step. The caller uses its own pinStep,
            // pinInput and pinConfirm to decide whether this moves to confirmation or saves the
            // PIN.
            Button(onClick = onSet, modifier = Modifier.weight(1f), shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945))) {
                // Only pinStep equal to "confirm" gets the CONFIRMAR label. Any other value shows
                // the create or change label, even though the keys then edit pinConfirm.
                Text(if (pinStep == "confirm") "CONFIRMAR" else if (hasPin) "CAMBIAR PIN" else "CONFIGURAR PIN",
                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
            // Removal is offered only when a PIN exists. It goes straight to onClear, and this
            // composable shows no confirmation prompt before it.
            if (hasPin) OutlinedButton(onClick = onClear, shape = RoundedCornerShape(10.dp),
                border = BorderStroke(1.dp, Color(0xFFE53935)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Color(0xFFE53935))) {
                Text("Eliminar PIN", fontSize = 11.sp)
            }
        }
    }
}
