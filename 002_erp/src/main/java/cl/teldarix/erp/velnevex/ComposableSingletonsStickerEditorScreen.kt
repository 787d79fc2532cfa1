/*
 * Holds ready-made composable lambdas for the sticker editor screen: a product search hint and its
 * icon, zoom-out and zoom-in icons, labels for the width, height and content fields, and an empty
 * row body. Callers read these fields to get the lambda stored there instead of building it
 * inline.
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

object ComposableSingletonsStickerEditorScreen {
  /**
   * The hint is drawn at 13 sp in stkMuted, the same tint as the search icon below.
   */
  internal var `lambda-1`: @Composable () -> Unit = { 
    Text(text = "Buscar producto...", fontSize = 13.sp, color = stkMuted)
  }

  /**
   * A null content description gives accessibility services nothing to announce for this icon, so
   * it is decorative next to the hint.
   */
  internal var `lambda-2`: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.size(18.dp),
        tint = stkMuted)
  }

  /**
   * The zoom icons share a 16 dp size and stkInk tint, and unlike the search icon they carry
   * spoken descriptions.
   */
  internal var `lambda-3`: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ZoomOut, contentDescription = "Alejar", modifier =
        Modifier.size(16.dp), tint = stkInk)
  }

  internal var `lambda-4`: @Composable () -> Unit = { 
    Icon(imageVector = Icons.Default.ZoomIn, contentDescription = "Acercar", modifier = Modifier.size(16.dp),
        tint = stkInk)
  }

  /**
   * All three field labels use 11 sp; width and height are given in millimetres.
   */
  internal var `lambda-5`: @Composable () -> Unit = { 
    Text(text = "Ancho (mm)", fontSize = 11.sp)
  }

  internal var `lambda-6`: @Composable () -> Unit = { 
    Text(text = "Alto (mm)", fontSize = 11.sp)
  }

  internal var `lambda-7`: @Composable () -> Unit = { 
    Text(text = "Contenido", fontSize = 11.sp)
  }

  /**
   * An empty RowScope body, for a slot that takes row content but shows nothing.
   */
  internal var `lambda-8`: @Composable (RowScope.() -> Unit) = {  }
}
