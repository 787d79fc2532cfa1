/*
 * Draws a grid of three keys across and four rows down, plus an optional full-width clear bar, and
 * passes each tap to the caller's callbacks. It holds no input state of its own, so the caller
 * owns the text being built. Digit keys and the decimal-point key pass their label to onDigit, and
 * the backspace glyph calls onBackspace. Key text colour follows the global theme id, read at
 * composition time.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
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

/**
 * The modifier applies only to the outer column, while each key row always fills that column's
 * width.
 */
@Composable
fun AppNumericKeypad(
    onDigit: (String) -> Unit,
    onBackspace: () -> Unit,
    onClear: (() -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Row order sets the on-screen layout. The decimal point goes through onDigit like a digit, so
    // any check against a second point is left to the caller.
    val keys = listOf(
        listOf("1", "2", "3"),
        listOf("4", "5", "6"),
        listOf("7", "8", "9"),
        listOf(".", "0", "⌫")
    )
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A 6dp spacer follows every row, including the last, which also separates the grid from
        // the clear bar.
        keys.forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives each of the three keys an equal share of the width left after
                // the two 6dp gaps, so a 300dp row gives (300 - 12) / 3 = 96dp per key.
                row.forEach { key ->
                    val isBackspace = key == "⌫"
                    Surface(
                        modifier = Modifier
                            .weight(1f)
                            .height(48.dp)
                            .clickable(onClick = {
                                if (isBackspace) onBackspace() else onDigit(key)
                            }),
                        shape = RoundedCornerShape(10.dp),
                        color = if (isBackspace) Color(0xFFFFEBEE) else AppColors.surfaceAlt
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            // Backspace text stays red under any theme, and other keys use light
                            // text only when themeId is DARK.
                            Text(
                                text = key,
                                color = if (isBackspace) Color(0xFFC62828)
                                        else if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFFE7EDF3)
                                        else Color(0xFF16212B),
                                fontSize = 20.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
        }

        // When onClear is null the bar is not composed at all, which makes the keypad 40dp
        // shorter.
        if (onClear != null) {
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .clickable(onClick = onClear),
                shape = RoundedCornerShape(10.dp),
                color = AppColors.surfaceAlt
            ) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text            = "Limpiar",
                        color           = AppColors.textMuted,
                        fontSize        = 12.sp,
                        fontWeight      = FontWeight.Bold,
                        letterSpacing   = 0.5.sp
                    )
                }
            }
        }
    }
}
