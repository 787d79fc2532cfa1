/*
 * Holds three fixed composable content blocks for the floating calculator: a calculator icon, a
 * close icon and a "Limpiar" label. None takes parameters or keeps state, so a caller can reuse
 * the same instance in any slot that expects a composable block. Sizes are fixed (16 dp and 14 dp
 * icons, 10 sp text), and colors come from CalcAccent and CalcDark.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lambdas `@Composable` compartidas por la calculadora flotante.
 */
object `ComposableSingletons$FloatingCalculatorKt` {

    // Icono de calculadora centrado
    internal val `lambda$1432810773`: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // The Box is centered, so when the caller's constraints make it larger than 16 dp, the
            // icon stays in the middle instead of the top-left corner.
            Icon(
                Icons.Default.Calculate,
                contentDescription = "Calculadora",
                modifier = Modifier.size(16.dp),
                tint = CalcAccent
            )
        }
    }

    // Icono de cierre
    internal val `lambda$-1318681438`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Cerrar",
            modifier = Modifier.size(14.dp),
            tint = CalcDark
        )
    }

    // Texto del botón de limpiar
    internal val `lambda$-1961788544`: @Composable () -> Unit = {
        Text(
            "Limpiar",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = CalcDark,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}
