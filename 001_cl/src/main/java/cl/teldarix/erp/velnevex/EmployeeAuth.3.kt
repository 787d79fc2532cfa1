package cl.teldarix.erp.velnevex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Stateless PIN pad. The caller owns pinInput, pinError and verifying, and every key press goes
 * out through the callbacks.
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
            // Always six dots. Dot i is filled when i < pinInput.length (e.g. length 4 fills dots
            // 0–3, leaving 4–5 as border), and filled dots turn red while pinError is set. Nothing
            // here limits input length; digits past six get no dot.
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
            // chunked(3) gives rows 1-2-3, 4-5-6 and 7-8-9. Zero sits in the bottom row between
            // clear and delete.
            listOf("1","2","3","4","5","6","7","8","9").chunked(3).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { d ->
                        Surface(
                            modifier = Modifier.size(60.dp).clickable { onDigit(d) },
                            shape = RoundedCornerShape(14.dp),
                            color = AppColors.surfaceAlt
                        ) { pinPadDigitContent(d) }
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // C calls onClear and ⌫ calls onDelete, two separate callbacks.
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

        // Confirm needs at least four digits and stays disabled while verifying is true, so a
        // second tap cannot start another check until the first one finishes.
        val enabled = pinInput.length >= 4 && !verifying
        Button(
            onClick = onConfirm,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().height(44.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF285945))
        ) { pinPadButtonContent(verifying) }
    }
}
