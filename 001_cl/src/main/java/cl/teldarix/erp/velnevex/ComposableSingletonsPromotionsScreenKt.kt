/*
 * Holds the fixed pieces of promotions-screen UI (icons, placeholder texts and button contents) as
 * composable lambdas that callers pass into other components' slots. Plain lambdas fit slots typed
 * `@Composable () -> Unit`, such as text-field placeholders or icon parameters. RowScope lambdas
 * fit only slots whose content runs inside a row, such as Material3 button content. No state is
 * shared between them.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Being vals of an object, each lambda is created once at initialization, so every reference
 * returns the same instance.
 */
object PromotionsScreenSlots {
    /**
     * With a null contentDescription, screen readers get no label from this icon, unlike
     * closePickerIcon, which draws the same glyph and tint but supplies one.
     */
    internal val removeProductIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            tint = Color(0xFF999999)
        )
    }

    internal val closePickerIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar",
            tint = Color(0xFF999999)
        )
    }

    internal val namePlaceholder: @Composable () -> Unit = {
        Text(
            text = "Ej: Happy Hour Cerveza",
            fontSize = 13.sp
        )
    }

    /**
     * The text carries only a font size, so its colour comes from the text field that hosts the
     * placeholder.
     */
    internal val descriptionPlaceholder: @Composable () -> Unit = {
        Text(
            text = "Descripción breve de la oferta",
            fontSize = 13.sp
        )
    }

    /**
     * The RowScope receiver lets the Spacer sit between icon and label horizontally, leaving a 6dp
     * gap.
     */
    internal val newOfferButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(16.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Nueva oferta",
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The tint is read from AppColors.textSecondary at composition, whereas most other icons here
     * use hard-coded hex tints.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = AppColors.textSecondary
        )
    }

    internal val editIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = AppColors.textSecondary
        )
    }

    /**
     * The literal is a Long with 0xFF in its alpha byte, so this red is fully opaque.
     */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFFC62828)
        )
    }

    /**
     * No colour or font is set, so the label takes its style from the enclosing button's defaults,
     * as cancelText does.
     */
    internal val doneText: @Composable RowScope.() -> Unit = {
        Text(text = "Listo")
    }

    /**
     * The icon tint and text colour use the same literal, so both parts of the button match.
     */
    internal val selectProductsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color(0xFF285945)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Seleccionar productos",
            color = Color(0xFF285945),
            fontSize = 12.sp
        )
    }

    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    /**
     * The same red as deleteIcon, but this icon carries a spoken description.
     */
    internal val removeDiscountIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Delete,
            contentDescription = "Quitar descuento",
            modifier = Modifier.size(16.dp),
            tint = Color(0xFFC62828)
        )
    }

    /**
     * No tint is given, so the icon takes the current content colour from its container.
     */
    internal val addPaymentMethodButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(14.dp)
        )
        Spacer(modifier = Modifier.width(4.dp))
        Text(
            text = "Agregar medio de pago",
            fontSize = 11.sp
        )
    }
}
