/*
 * Provides small stateless composables that draw the fixed icons and Spanish labels for the zone
 * and floor management dialogs, so callers can pass them in as slot content. None of the functions
 * take parameters or read state, so each call draws the same thing. The RowScope extensions can
 * only be called inside a Row-like scope, such as a button's content lambda. Tints come either
 * from AppColors or from fixed ARGB literals.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

/**
 * Stateless composable contents shared by the table dialogs.
 */
internal object ComposableSingletons {

  @Composable
  fun placeholder_content() {
    // Intentionally empty slot content.
  }

  /**
   * The icon and the title sit on one row, centred vertically with 8 dp between them. The icon has
   * a null content description because the text beside it already names the section.
   */
  @Composable
  fun header_title() =
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Icon(
        imageVector = Icons.Filled.Layers,
        contentDescription = null,
        modifier = Modifier.size(22.dp),
        tint = AppColors.accent,
      )
      Text(
        text = "Gestion de Zonas / Pisos",
        fontSize = 17.sp,
        fontWeight = FontWeight.Bold,
      )
    }

  /**
   * The confirm and close icons share an 18 dp size. The edit and delete icons below are smaller,
   * at 16 dp.
   */
  @Composable
  fun ok_icon() =
    Icon(
      imageVector = Icons.Filled.Check,
      contentDescription = "OK",
      modifier = Modifier.size(18.dp),
      tint = Color(0xFF36B85A),
    )

  @Composable
  fun close_icon() =
    Icon(
      imageVector = Icons.Filled.Close,
      contentDescription = "X",
      modifier = Modifier.size(18.dp),
      tint = Color(0xFF999999),
    )

  @Composable
  fun edit_icon() =
    Icon(
      imageVector = Icons.Filled.Edit,
      contentDescription = "Edit",
      modifier = Modifier.size(16.dp),
      tint = Color(0xFF378ADD),
    )

  @Composable
  fun delete_icon() =
    Icon(
      imageVector = Icons.Filled.Delete,
      contentDescription = "Del",
      modifier = Modifier.size(16.dp),
      tint = Color(0xFFE53935),
    )

  /**
   * The 12 sp size matches the label in addButton_content.
   */
  @Composable
  fun new_zone_hint() =
    Text(
      text = "Nueva zona (ej: Terraza)",
      fontSize = 12.sp,
    )

  /**
   * The 4 dp spacer keeps the add glyph from touching its label.
   */
  @Composable
  fun RowScope.addButton_content() {
    Icon(
      imageVector = Icons.Filled.Add,
      contentDescription = null,
      modifier = Modifier.size(16.dp),
    )
    Spacer(Modifier.width(4.dp))
    Text(text = "Agregar", fontSize = 12.sp)
  }

  /**
   * Only this button label sets its own colour and weight. The delete and cancel labels take the
   * colour and style of the surrounding content.
   */
  @Composable
  fun RowScope.closeButton_content() =
    Text(text = "Cerrar", color = AppColors.textSecondary, fontWeight = FontWeight.SemiBold)

  @Composable
  fun RowScope.deleteButton_content() = Text(text = "Eliminar")

  @Composable
  fun RowScope.cancelButton_content() = Text(text = "Cancelar")

  /**
   * The text is bold like header_title's text, but it has no icon and uses the font size it
   * inherits.
   */
  @Composable
  fun deleteZone_title() = Text(text = "Eliminar zona", fontWeight = FontWeight.Bold)
}
