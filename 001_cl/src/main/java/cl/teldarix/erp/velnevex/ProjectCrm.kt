package cl.teldarix.erp.velnevex

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

private val textTodos: @Composable () -> Unit = {
    Text("Todos", fontSize = 12.sp)
}

/**
 * A null content description marks this icon as decorative.
 */
private val filterIcon: @Composable () -> Unit = {
    Icon(Icons.Default.FilterList, null, modifier = Modifier.size(14.dp))
}

/**
 * Held as a composable lambda so businessItem can pass it straight in as the Surface content.
 */
private val addBusinessRow: @Composable () -> Unit = {
    Row(
        modifier = Modifier.padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With a null content description, accessibility services announce only the text beside
        // this icon.
        Icon(Icons.Default.Add, null, Modifier.size(16.dp), tint = AppColors.textSecondary)
        Text("Agregar negocio", color = AppColors.textSecondary, fontSize = 12.sp)
    }
}

/**
 * The same shape goes to the border and to the Surface, so the outline follows the 12dp rounded
 * corners. remember keeps one onClick instance across recompositions.
 */
private val businessItem: @Composable LazyItemScope.() -> Unit = {
    // Click handler does nothing yet
    val onClick = remember { {} }
    val shape = RoundedCornerShape(12.dp)

    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .border(1.dp, AppColors.textSecondary, shape),
        shape = shape,
        color = Color.Transparent,
        content = addBusinessRow
    )
}
