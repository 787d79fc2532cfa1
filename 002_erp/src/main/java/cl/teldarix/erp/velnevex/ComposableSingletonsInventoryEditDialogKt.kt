/*
 * Defines fixed slot content for an inventory edit dialog. It covers icons for closing and for
 * changing or adding a photo, labels with tooltips for each product field, placeholder and prefix
 * texts, a helper note, a clear-quantity caption and a cancel caption. Each value is a composable
 * lambda that captures nothing and only draws static content, so the object holds no mutable
 * state. The values can be passed straight into composable slot parameters and run in any order
 * during composition.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Lambdas composables sin capturas usados por InventoryEditDialog.
 * Cada lambda se crea una sola vez y la instancia se reusa entre llamadas.
 */
object `ComposableSingletons$InventoryEditDialogKt` {

    /**
     * Describes the icon as "Cerrar" to accessibility services and tints it with the theme's
     * secondary text color rather than the default content color.
     */
    internal val `lambda$1276057360`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = "Cerrar",
            tint = AppColors.textSecondary,
        )
    }

    /**
     * Padding is applied before size, so the icon draws at 16dp inside a 26dp square (5 + 16 + 5).
     * The white tint assumes a darker surface behind it.
     */
    internal val `lambda$-450325848`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.CameraAlt,
            contentDescription = "Cambiar foto",
            modifier = Modifier.padding(5.dp).size(16.dp),
            tint = Color.White,
        )
    }

    /**
     * The box fills all the space its parent slot offers and centers the icon. The icon therefore
     * stays in the middle of whatever size the photo area has.
     */
    internal val `lambda$-667937730`: @Composable () -> Unit = {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // A null content description marks this icon as decorative, so accessibility services
            // skip it.
            Icon(
                imageVector = Icons.Filled.AddAPhoto,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AppColors.textSecondary,
            )
        }
    }

    /**
     * Shows plain text with no tooltip, unlike the other field labels, which use FieldInfoLabel.
     */
    internal val `lambda$-1591025161`: @Composable () -> Unit = {
        Text("Nombre")
    }

    /**
     * Each FieldInfoLabel call passes a visible title and a longer tooltip text explaining the
     * field.
     */
    internal val `lambda$109672973`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Categoría",
            tooltip = "Grupo al que pertenece el producto; ayuda a filtrar y organizar el inventario y los reportes.",
        )
    }

    internal val `lambda$2117730926`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "SKU",
            tooltip = "Código interno para identificar el producto en tu inventario. No se escanea; es de control interno.",
        )
    }

    /**
     * The tooltip tells users that an empty barcode gets an automatic one. This text describes
     * behavior handled outside this object.
     */
    internal val `lambda$-818097308`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Código barra",
            tooltip = "Código de barras que se escanea en el punto de venta (EAN/UPC). Si lo dejas vacío se genera uno automáticamente.",
        )
    }

    /**
     * The tooltip defines the price as the final public price with taxes included.
     */
    internal val `lambda$865298004`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Precio CLP",
            tooltip = "Precio de venta final al público, impuestos incluidos.",
        )
    }

    /**
     * Uses the accent color so the price prefix stands out from the cost prefix.
     */
    internal val `lambda$-1290442461`: @Composable () -> Unit = {
        Text("$", color = AppColors.accent)
    }

    internal val `lambda$-129873013`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Costo CLP",
            tooltip = "Costo de compra o producción del producto. Se usa para calcular el margen de ganancia.",
        )
    }

    /**
     * Uses the secondary text color, which visually separates cost from price.
     */
    internal val `lambda$-1622223206`: @Composable () -> Unit = {
        Text("$", color = AppColors.textSecondary)
    }

    internal val `lambda$562264875`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Unidad de peso",
            tooltip = "Es la unidad de medida del tipo de inventario; es la forma en que se miden para calcular las cantidades existentes (ej: kg, g).",
        )
    }

    /**
     * Has the same title and tooltip as the label for the volume unit's display name. The two are
     * still separate instances.
     */
    internal val `lambda$-1033634155`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Mostrar como",
            tooltip = "Cómo se muestra la unidad de venta en el punto de venta (ej: botella, bidón, bolsa).",
        )
    }

    /**
     * Gives example text for the weight display name, mixing a bare unit with a packaged form.
     */
    internal val `lambda$-682324748`: @Composable () -> Unit = {
        Text("ej: kg, bolsa 500g")
    }

    internal val `lambda$-325934188`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Unidad de volumen",
            tooltip = "Es la unidad de medida del tipo de inventario; es la forma en que se miden para calcular las cantidades existentes (ej: ml, l).",
        )
    }

    internal val `lambda$-681577346`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Mostrar como",
            tooltip = "Cómo se muestra la unidad de venta en el punto de venta (ej: botella, bidón, bolsa).",
        )
    }

    internal val `lambda$1919313693`: @Composable () -> Unit = {
        Text("ej: l, botella 1L")
    }

    internal val `lambda$-261844812`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Unidad",
            tooltip = "Unidad en la que se guarda y vende el producto (ej: unidad, caja, bolsa).",
        )
    }

    /**
     * Has the same content as the next label. Both exist as distinct lambda objects.
     */
    internal val `lambda$-545069410`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Stock mínimo",
            tooltip = "Nivel de stock bajo el cual el producto aparece como alerta de reposición.",
        )
    }

    internal val `lambda$-2107868980`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Stock mínimo",
            tooltip = "Nivel de stock bajo el cual el producto aparece como alerta de reposición.",
        )
    }

    /**
     * The tooltip describes an absolute set of the stock level, as opposed to the relative change
     * described by the "Cantidad (+/-)" label.
     */
    internal val `lambda$1319366768`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Fijar stock disponible",
            tooltip = "Reemplaza el stock actual por esta cantidad, en vez de sumar o restar.",
        )
    }

    /**
     * Explains that any pending quick-button adjustment is added on top of the fixed value when
     * saving. For example, fixing 10 with a pending +2 yields 12.
     */
    internal val `lambda$-2117934019`: @Composable () -> Unit = {
        Text("Define el stock final. El ajuste pendiente de los botones rápidos se suma al guardar.")
    }

    /**
     * Spans the full width with 6dp above and below, and centers the 12sp caption horizontally.
     */
    internal val `lambda$1812520332`: @Composable () -> Unit = {
        Text(
            text = "Limpiar cantidad",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 6.dp),
            color = AppColors.textSecondary,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
        )
    }

    /**
     * The tooltip frames the value as a signed delta, where positive adds to the current stock and
     * negative subtracts.
     */
    internal val `lambda$-932783540`: @Composable () -> Unit = {
        FieldInfoLabel(
            title = "Cantidad (+/-)",
            tooltip = "Cantidad a sumar (+) o restar (-) del stock actual.",
        )
    }

    internal val `lambda$485576131`: @Composable () -> Unit = {
        Text("Nota (opcional)")
    }

    /**
     * The RowScope receiver lets this lambda fill slots typed RowScope.() -> Unit, such as
     * Material 3 button content.
     */
    internal val `lambda$-566066852`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancelar",
            color = AppColors.textSecondary,
        )
    }
}
