/*
 * Holds fixed composable fragments for the sales manager screen: a refresh button body, close,
 * cancel, void and print button contents, three bold dialog titles and a field label. Each
 * fragment is a val of this object, so it is built once and the same lambda instance is reused on
 * every recomposition. Fragments with a RowScope receiver fit slots that supply a row scope; the
 * rest fit plain title or label slots. They share no state and need no call order.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ── Fragmentos de UI de SalesManager ─────────────────────────────────────────
internal object ComposableSingletonsSalesManager {
    /**
     * Lays out a 14 dp refresh icon and the "Actualizar" text 4 dp apart, padded 10 dp sideways
     * and 6 dp vertically. Both are drawn white, so this only reads on a dark background.
     */
    internal val refreshButtonContent: @Composable () -> Unit = {
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(4.dp),
            verticalAlignment = androidx.compose.ui.Alignment.Top
        ) {
            // The null content description marks the icon as decorative, and the text beside it
            // carries the meaning for accessibility.
            androidx.compose.material3.Icon(
                imageVector = androidx.compose.material.icons.Icons.Default.Refresh,
                contentDescription = null,
                modifier = androidx.compose.ui.Modifier.size(14.dp),
                tint = androidx.compose.ui.graphics.Color.White
            )
            androidx.compose.material3.Text(
                text = "Actualizar",
                color = androidx.compose.ui.graphics.Color.White,
                fontSize = 11.sp,
                fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold
            )
        }
    }

    /**
     * Shows upper-case "CERRAR" in a fixed green, whereas closeButtonLabel shows "Cerrar" in the
     * inherited color.
     */
    internal val closeButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = "CERRAR",
            color = androidx.compose.ui.graphics.Color(0xFF285945)
        )
    }

    internal val saleDetailTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Detalle de venta",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }

    /**
     * The icon and the text share the same red so the destructive action reads as one unit, and a
     * 6 dp spacer separates them.
     */
    internal val voidButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Cancel,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(16.dp),
            tint = androidx.compose.ui.graphics.Color(0xFFC62828)
        )
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(6.dp))
        androidx.compose.material3.Text(
            text = "Anular",
            color = androidx.compose.ui.graphics.Color(0xFFC62828)
        )
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Cancelar")
    }

    internal val voidSaleTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Anular venta",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }

    /**
     * "(opcional)" tells the user the reason may be left empty.
     */
    internal val reasonLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = "Motivo (opcional)")
    }

    internal val closeButtonLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = "Cerrar")
    }

    /**
     * Sets no tint, so the icon takes the content color of its enclosing slot, unlike the red void
     * icon.
     */
    internal val printButtonContent: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = androidx.compose.material.icons.Icons.Default.Print,
            contentDescription = null,
            modifier = androidx.compose.ui.Modifier.size(16.dp)
        )
        androidx.compose.foundation.layout.Spacer(androidx.compose.ui.Modifier.width(6.dp))
        androidx.compose.material3.Text(text = "Imprimir")
    }

    internal val receiptPreviewTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(
            text = "Vista previa boleta",
            fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
        )
    }
}
