/*
 * Provides two fixed composables for table actions: a small grey close icon and an "En cocina"
 * status badge. The badge lays out a check icon and semibold text in one padded, vertically
 * centred row, and both use the same green.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object ComposableSingletonsTableActions {
  /**
   * The content description is the literal "X", which screen readers announce for this icon.
   */
  internal var closeIcon: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.Close, contentDescription = "X", modifier =
        Modifier.size(16.dp), tint = Color(0xFF999999))
  }

  /**
   * 6 dp spacing separates icon and text, and the padding insets them 10 dp horizontally and 6 dp
   * vertically.
   */
  internal var inKitchenBadge: @Composable () -> Unit = { 
    Row(
      modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
      // The icon has no content description, so the text after it carries the badge's meaning for
      // accessibility.
      Icon(imageVector = Icons.Default.CheckCircle, contentDescription = null, modifier =
          Modifier.size(14.dp), tint = Color(0xFF2E7D32))
      Text(
        text = "En cocina",
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
        color = Color(0xFF2E7D32)
      )
    }
  }
}
