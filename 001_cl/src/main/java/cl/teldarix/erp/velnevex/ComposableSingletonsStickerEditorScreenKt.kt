/*
 * Holds fixed composable lambdas for slot parameters: a search placeholder and leading icon,
 * zoom-out and zoom-in icons, and labels for width and height in millimetres and for content. Each
 * is a top-level value, so the same lambda instance is reused on every recomposition. None takes
 * arguments or reads state, so each renders the same wherever it is passed.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ZoomIn
import androidx.compose.material.icons.filled.ZoomOut
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val searchPlaceholderText: @Composable () -> Unit = {
    Text(
        text  = "Buscar producto...",
        color = stkMuted,
        fontSize = 13.sp,
    )
}

/**
 * The null contentDescription marks this icon as decorative for accessibility services.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(
        imageVector        = Icons.Default.Search,
        contentDescription = null,
        modifier           = Modifier.size(18.dp),
        tint               = stkMuted,
    )
}

/**
 * The positional arguments are image, content description, modifier and tint; the description is
 * the spoken label.
 */
internal val zoomOutIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ZoomOut, "Alejar", Modifier.size(16.dp), stkInk)
}

internal val zoomInIcon: @Composable () -> Unit = {
    Icon(Icons.Default.ZoomIn, "Acercar", Modifier.size(16.dp), stkInk)
}

internal val widthLabel: @Composable () -> Unit = {
    Text("Ancho (mm)", fontSize = 11.sp)
}

internal val heightLabel: @Composable () -> Unit = {
    Text("Alto (mm)", fontSize = 11.sp)
}

internal val contentLabel: @Composable () -> Unit = {
    Text("Contenido", fontSize = 11.sp)
}

/**
 * Draws nothing, for filling a RowScope slot that must stay empty.
 */
internal val emptyRowContent: @Composable RowScope.() -> Unit = {}
