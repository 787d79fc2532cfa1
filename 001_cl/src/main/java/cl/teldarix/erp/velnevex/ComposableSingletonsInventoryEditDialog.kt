/*
 * Holds the fixed visual pieces of the inventory edit dialog as composable lambdas: icons, field
 * labels with explanatory text, dollar prefixes, input hints, a clear-quantity caption and
 * cancel-button text. Each piece is a val on one object, so its lambda is created once, when the
 * object is first used, and the same instance is returned on every later read, including across
 * recompositions. No lambda takes a value parameter; apart from theme colors from AppColors and
 * fixed strings, their output never varies. Most labels go through FieldInfoLabel, which gets a
 * short field name followed by a longer sentence explaining that field.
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
 * All slots here are () -> Unit except cancelText, whose RowScope receiver matches the
 * content-lambda type Material3 buttons take, so it can only be passed where a RowScope content
 * slot is expected. minStockLabel and unitMinStockLabel hold identical text but are separate
 * lambdas, so editing one leaves the other unchanged. The two dollar prefixes differ only in
 * color: accent for price, textSecondary for cost. In changePhotoIcon, padding comes before size,
 * so the padding sits outside the icon: 5 + 16 + 5 gives a 26dp square with a 16dp glyph, tinted
 * white.
 */
internal object InventoryEditDialogSlots {

    /** Ícono de cerrar. */
    internal val closeIcon: @Composable () -> Unit =
        { ->
            Icon(
                Icons.Default.Close,
                "Cerrar",
                tint = AppColors.textSecondary,
            )
        }

    /** Ícono de cámara sobrepuesto (cambiar foto). */
    internal val changePhotoIcon: @Composable () -> Unit =
        { ->
            Icon(
                Icons.Default.CameraAlt,
                "Cambiar foto",
                modifier = Modifier.padding(5.dp).size(16.dp),
                tint = Color.White,
            )
        }

    /** Caja con ícono "agregar foto". */
    internal val addPhotoPlaceholder: @Composable () -> Unit =
        { ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The Box fills the size its parent allows and centers this 24dp icon, so the
                // icon's position follows the parent's bounds while its size stays fixed. The
                // contentDescription is null, which in Compose marks the icon as decorative, so
                // accessibility services skip it. The close and change-photo icons above pass
                // "Cerrar" and "Cambiar foto" as their second argument instead, which Icon takes
                // as their contentDescription, so those two are announced.
                Icon(
                    Icons.Default.AddAPhoto,
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = AppColors.textSecondary,
                )
            }
        }

    /** Etiqueta "Nombre" del campo de nombre. */
    internal val nameLabel: @Composable () -> Unit =
        { -> Text("Nombre") }

    /** Etiqueta info "Categoría". */
    internal val categoryLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Categoría",
                "Grupo al que pertenece el producto; ayuda a filtrar y organizar el inventario y los reportes.",
            )
        }

    /** Etiqueta info "SKU". */
    internal val skuLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "SKU",
                "Código interno para identificar el producto en tu inventario. No se escanea; es de control interno.",
            )
        }

    /** Etiqueta info "Código barra". */
    internal val barcodeLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Código barra",
                "Código de barras que se escanea en el punto de venta (EAN/UPC). Si lo dejas vacío se genera uno automáticamente.",
            )
        }

    /** Etiqueta info "Precio CLP". */
    internal val priceLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Precio CLP",
                "Precio de venta final al público, impuestos incluidos.",
            )
        }

    /** Prefijo "$" del campo Precio CLP. */
    internal val pricePrefix: @Composable () -> Unit =
        { ->
            Text(
                text = "$",
                color = AppColors.accent,
            )
        }

    /** Etiqueta info "Costo CLP". */
    internal val costLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Costo CLP",
                "Costo de compra o producción del producto. Se usa para calcular el margen de ganancia.",
            )
        }

    /** Prefijo "$" del campo Costo CLP. */
    internal val costPrefix: @Composable () -> Unit =
        { ->
            Text(
                text = "$",
                color = AppColors.textSecondary,
            )
        }

    /** Etiqueta info "Unidad de peso". */
    internal val weightUnitLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Unidad de peso",
                "Es la unidad de medida del tipo de inventario; es la forma en que se miden para calcular las cantidades existentes (ej: kg, g).",
            )
        }

    /** Etiqueta info "Mostrar como" (peso). */
    internal val weightShowAsLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Mostrar como",
                "Cómo se muestra la unidad de venta en el punto de venta (ej: botella, bidón, bolsa).",
            )
        }

    /** Hint "ej: kg, bolsa 500g" (peso). */
    internal val weightShowAsHint: @Composable () -> Unit =
        { -> Text("ej: kg, bolsa 500g") }

    /** Etiqueta info "Unidad de volumen". */
    internal val volumeUnitLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Unidad de volumen",
                "Es la unidad de medida del tipo de inventario; es la forma en que se miden para calcular las cantidades existentes (ej: ml, l).",
            )
        }

    /** Etiqueta info "Mostrar como" (volumen). */
    internal val volumeShowAsLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Mostrar como",
                "Cómo se muestra la unidad de venta en el punto de venta (ej: botella, bidón, bolsa).",
            )
        }

    /** Hint "ej: l, botella 1L" (volumen). */
    internal val volumeShowAsHint: @Composable () -> Unit =
        { -> Text("ej: l, botella 1L") }

    /** Etiqueta info "Unidad". */
    internal val unitLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Unidad",
                "Unidad en la que se guarda y vende el producto (ej: unidad, caja, bolsa).",
            )
        }

    /** Etiqueta info "Stock mínimo". */
    internal val minStockLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Stock mínimo",
                "Nivel de stock bajo el cual el producto aparece como alerta de reposición.",
            )
        }

    /** Etiqueta info "Stock mínimo". */
    internal val unitMinStockLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Stock mínimo",
                "Nivel de stock bajo el cual el producto aparece como alerta de reposición.",
            )
        }

    /** Etiqueta info "Fijar stock disponible". */
    internal val setStockLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Fijar stock disponible",
                "Reemplaza el stock actual por esta cantidad, en vez de sumar o restar.",
            )
        }

    /** Hint bajo "Fijar stock disponible". */
    internal val setStockHint: @Composable () -> Unit =
        { ->
            Text(
                text =
                    "Define el stock final. El ajuste pendiente de los botones rápidos se suma al guardar.",
            )
        }

    /** Texto "Limpiar cantidad" (texto secundario). */
    internal val clearQuantityText: @Composable () -> Unit =
        { ->
            Text(
                "Limpiar cantidad",
                modifier =
                    Modifier.fillMaxWidth()
                        .padding(vertical = 6.dp),
                color = AppColors.textSecondary,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
            )
        }

    /** Etiqueta info "Cantidad (+/-)". */
    internal val quantityDeltaLabel: @Composable () -> Unit =
        { ->
            FieldInfoLabel(
                "Cantidad (+/-)",
                "Cantidad a sumar (+) o restar (-) del stock actual.",
            )
        }

    /** Etiqueta "Nota (opcional)". */
    internal val noteLabel: @Composable () -> Unit =
        { -> Text("Nota (opcional)") }

    /** Texto del botón "Cancelar". */
    internal val cancelText: @Composable RowScope.() -> Unit =
        {
            Text(
                "Cancelar",
                color = AppColors.textSecondary,
            )
        }
}
