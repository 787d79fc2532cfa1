/*
 * Holds fixed Compose content for the bulk scan screen as lambdas in one object, so each is
 * created once and the same instance is reused on every recomposition. None takes parameters or
 * reads state, so their text, icons and sizes never change at runtime.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal object BulkScanScreenSlots {
    /**
     * The RowScope receiver lets it fill slots laid out as a row, such as a button body.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text("Cancelar")
    }

    /**
     * The icon has a null description, leaving the adjacent "Agregar" text to name the action for
     * screen readers; the 4.dp spacer is the only gap between them.
     */
    internal val addButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
        )

        Spacer(Modifier.width(4.dp))

        Text(
            text = "Agregar",
            fontSize = 12.sp,
        )
    }

    /**
     * The tint is a packed ARGB Long literal above Int range, so the Long overload of Color
     * applies; only this icon sets a tint, the others keep the default.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Quitar producto",
            modifier = Modifier.size(24.dp),
            tint = Color(4291176488),
        )
    }

    internal val removeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Remove,
            contentDescription = "Restar cantidad",
            modifier = Modifier.size(24.dp),
        )
    }

    internal val quantityLabel: @Composable () -> Unit = {
        Text(
            text = "Cantidad",
            fontSize = 10.sp,
        )
    }

    internal val addIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = "Sumar cantidad",
            modifier = Modifier.size(24.dp),
        )
    }

    /**
     * These four field labels share 11.sp, one step above the 10.sp quantity label.
     */
    internal val categoryLabel: @Composable () -> Unit = {
        Text(
            text = "Categoria",
            fontSize = 11.sp,
        )
    }

    internal val inventoryTypeLabel: @Composable () -> Unit = {
        Text(
            text = "Tipo de inventario",
            fontSize = 11.sp,
        )
    }

    internal val contentUnitLabel: @Composable () -> Unit = {
        Text(
            text = "Unidad de contenido",
            fontSize = 11.sp,
        )
    }

    internal val weightUnitLabel: @Composable () -> Unit = {
        Text(
            text = "Unidad de peso",
            fontSize = 11.sp,
        )
    }
}
