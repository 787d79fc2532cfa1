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
     * Receives RowScope because a Material 3 button's content lambda runs in a row, so this text
     * can only be placed as button content.
     */
    internal val `lambda$637848466`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val `lambda$2008402739`: @Composable () -> Unit = {
        Text(text = "Ajuste (+/-)")
    }

    internal val `lambda$760494634`: @Composable () -> Unit = {
        Text(text = "Nota")
    }

    /**
     * The content description is the only text screen readers get for this icon-only close
     * control.
     */
    internal val `lambda$331631491`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar",
            tint = AppColors.textSecondary
        )
    }

    /**
     * The asterisk is the only visible sign that this field is required.
     */
    internal val `lambda$786684669`: @Composable () -> Unit = {
        Text(text = "Nombre *")
    }

    internal val `lambda$_1072159692`: @Composable () -> Unit = {
        Text(text = "Marca")
    }

    internal val `lambda$1649715681`: @Composable () -> Unit = {
        FieldInfoLabel(label = "SKU", description = "Código interno para identificar el producto en tu inventario. No se escanea; es solo de control interno.")
    }

    internal val `lambda$179268312`: @Composable () -> Unit = {
        Text(text = "Subcategoría")
    }

    /**
     * The description promises a generated code when the field is empty. This lambda only shows
     * the text.
     */
    internal val `lambda$_682161010`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Código de barras", description = "Código que se escanea en el punto de venta (EAN/UPC). Si lo dejas vacío se genera uno automáticamente.")
    }

    internal val `lambda$203140140`: @Composable () -> Unit = {
        Text(text = "Descripción / notas")
    }

    internal val `lambda$224534856`: @Composable () -> Unit = {
        Text(text = "Categoría")
    }

    internal val `lambda$644736199`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Precio (CLP)", description = "Precio de venta final al público, impuestos incluidos.")
    }

    /**
     * Uses the accent color. The other two "$" prefixes use the secondary text color.
     */
    internal val `lambda$_933485290`: @Composable () -> Unit = {
        Text(text = "$", color = AppColors.accent)
    }

    internal val `lambda$1995721598`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Costo (CLP)", description = "Costo de compra o producción del producto. Se usa para calcular el margen de ganancia.")
    }

    /**
     * Identical to the next lambda, but each is its own instance, so restyling one affects only
     * the fields that use it.
     */
    internal val `lambda$1448326157`: @Composable () -> Unit = {
        Text(text = "$", color = AppColors.textSecondary)
    }

    internal val `lambda$1870242647`: @Composable () -> Unit = {
        Text(text = "$", color = AppColors.textSecondary)
    }

    internal val `lambda$_846503160`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Precio por unidad (CLP)", description = "Precio especial por unidad cuando se compra al por mayor (mayoreo).")
    }

    internal val `lambda$504482239`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Cantidad mínima", description = "Cantidad mínima de unidades para acceder al precio de mayoreo.")
    }

    internal val `lambda$1883956094`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Stock mínimo", description = "Nivel de stock bajo el cual el producto aparece como alerta de reposición.")
    }

    /**
     * Unit of measure for quantities, unlike the stock unit label below, which names the sold
     * item.
     */
    internal val `lambda$_430432683`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Medida de contenido", description = "Es la unidad de medida del tipo de inventario; es la forma en que se miden las cantidades existentes (ej: kg, ml, l, unidades).")
    }

    internal val `lambda$_1164970304`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Unidad de stock", description = "Nombre de la unidad en que se guarda y vende el producto (ej: unidad, caja, bolsa, botella).")
    }

    internal val `lambda$51874743`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Unidades por pack", description = "Cuántas unidades de venta vienen dentro de un pack (paquete).")
    }

    internal val `lambda$273082561`: @Composable () -> Unit = {
        FieldInfoLabel(label = "Packs por caja", description = "Cuántos packs vienen dentro de una caja. Se usa para compras al por mayor.")
    }

    /**
     * A second, separate "Cancelar" button label. Editing one of the two leaves the other
     * unchanged.
     */
    internal val `lambda$19059663`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
}
