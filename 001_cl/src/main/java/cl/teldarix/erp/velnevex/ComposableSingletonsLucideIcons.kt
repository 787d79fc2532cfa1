/*
 * Provides two close-icon composables as stored lambdas, each built once on first access and never
 * replaced, since their setters are private. One carries a content description and a fixed grey
 * tint. The other has no description, a 14 dp size and the theme's secondary text color.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Shared composable lambdas used by the icon helpers.
 */
internal object `ComposableSingletons$LucideIconsKt` {
    /** Close icon with a content description. */
    internal var `lambda$653925427`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            "Cerrar",
            tint = Color(0xFF999999)
        )
    }
        /**
         * The tint is a literal opaque color, not an AppColors value, so theme changes do not
         * reach this icon.
         */
        private set

    /** Small decorative close icon. */
    internal var `lambda$-1679790313`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            null,
            Modifier.size(14.dp),
            AppColors.textSecondary
        )
    }
        /**
         * A null description leaves this icon unannounced by accessibility services, so any label
         * has to come from surrounding content.
         */
        private set
}
