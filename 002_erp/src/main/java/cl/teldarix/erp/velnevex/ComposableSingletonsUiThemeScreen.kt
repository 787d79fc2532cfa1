package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

// Content of the sample Button
internal val `sampleButtonLambda`: @Composable RowScope.() -> Unit = {
    Text(
        text = "Botón de muestra",
        fontWeight = FontWeight.Bold
    )
}
