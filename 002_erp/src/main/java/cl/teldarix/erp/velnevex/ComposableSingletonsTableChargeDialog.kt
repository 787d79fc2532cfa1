/*
 * Holds top-level composable lambdas for a table charge dialog: a close icon tinted with the
 * theme's secondary text color, and the text content for its cancel button.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * As a top-level value, this lambda is created once and shared by every caller; the content
 * description gives screen readers a label for the icon.
 */
internal val `closeIconLambda` = @Composable {
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = "Cerrar",
        tint = AppColors.textSecondary
    )
}

// Content of the dialog's cancel OutlinedButton
internal val `cancelButtonLambda`: @Composable RowScope.() -> Unit = {
    Text("Cancelar", fontSize = 14.sp)
}
