/*
 * Holds the fixed Spanish texts, info labels and the close icon that the inventory dialogs pass
 * into Compose slot parameters, each built once as a lambda stored in a val of a singleton object.
 * Because the object initializes each lambda a single time, callers receive the same instance on
 * every recomposition instead of allocating a new lambda per call. Lambdas with a RowScope
 * receiver fit button content slots, and the rest take no receiver and fit label, prefix or icon
 * slots.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

import cl.teldarix.erp.core.ui.theme.AppColors

// Shared composable lambdas (labels, icons, button texts) used by the inventory dialogs.
internal object InventoryDialogsSlots {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so this lambda can be
     * passed directly as a button's content without wrapping.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val adjustmentLabel: @Composable () -> Unit = {
        Text(text = "Ajuste (+/-)")
    }

    internal val noteLabel: @Composable () -> Unit = {
        Text(text = "Nota")
    }

    /**
     * The content description gives accessibility services a readable name for an icon-only
     * control, and the tint follows the theme's secondary text color instead of the default
     * content color.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar",
            tint = AppColors.textSecondary
        )
    }

    internal val nameLabel: @Composable () -> Unit = {
        Text(text = "Nombre *")
    }

    internal val brandLabel: @Composable () -> Unit = {
        Text(text = "Marca")
    }

    /**
     * FieldInfoLabel receives both the visible label and a longer explanatory description, whereas
     * the plain Text labels in this object carry only the label text.
     */
    internal val skuLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "SKU", description = "Código interno para identificar el producto en tu inventario. No se escanea; es solo de control interno.")
    }

    internal val subcategoryLabel: @Composable () -> Unit = {
        Text(text = "Subcategoría")
    }

    internal val barcodeLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Código de barras", description = "Código que se escanea en el punto de venta (EAN/UPC). Si lo dejas vacío se genera uno automáticamente.")
    }

    internal val descriptionLabel: @Composable () -> Unit = {
        Text(text = "Descripción / notas")
    }

    internal val categoryLabel: @Composable () -> Unit = {
        Text(text = "Categoría")
    }

    internal val priceLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Precio (CLP)", description = "Precio de venta final al público, impuestos incluidos.")
    }

    /**
     * The sale price prefix uses the accent color to set it apart, while the cost and wholesale
     * prefixes below use the secondary text color.
     */
    internal val pricePrefix: @Composable () -> Unit = {
        Text(text = "$", color = AppColors.accent)
    }

    internal val costLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Costo (CLP)", description = "Costo de compra o producción del producto. Se usa para calcular el margen de ganancia.")
    }

    internal val costPrefix: @Composable () -> Unit = {
        Text(text = "$", color = AppColors.textSecondary)
    }

    internal val wholesalePricePrefix: @Composable () -> Unit = {
        Text(text = "$", color = AppColors.textSecondary)
    }

    internal val wholesalePriceLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Precio por unidad (CLP)", description = "Precio especial por unidad cuando se compra al por mayor (mayoreo).")
    }

    internal val wholesaleMinQtyLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Cantidad mínima", description = "Cantidad mínima de unidades para acceder al precio de mayoreo.")
    }

    internal val minStockLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Stock mínimo", description = "Nivel de stock bajo el cual el producto aparece como alerta de reposición.")
    }

    internal val contentUnitLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Medida de contenido", description = "Es la unidad de medida del tipo de inventario; es la forma en que se miden las cantidades existentes (ej: kg, ml, l, unidades).")
    }

    internal val stockUnitLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Unidad de stock", description = "Nombre de la unidad en que se guarda y vende el producto (ej: unidad, caja, bolsa, botella).")
    }

    internal val unitsPerPackLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Unidades por pack", description = "Cuántas unidades de venta vienen dentro de un pack (paquete).")
    }

    internal val packsPerCaseLabel: @Composable () -> Unit = {
        FieldInfoLabel(label = "Packs por caja", description = "Cuántos packs vienen dentro de una caja. Se usa para compras al por mayor.")
    }

    /**
     * Same body and receiver type as cancelText but a distinct lambda instance, so either one fits
     * a RowScope content slot.
     */
    internal val stockAdjustCancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
}
