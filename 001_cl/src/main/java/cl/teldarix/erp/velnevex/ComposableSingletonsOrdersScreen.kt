/*
 * Holds the orders screen's fixed composable fragments (icons, button contents, field labels and
 * placeholders) as lambdas stored in one object. Each lambda is created once when the object
 * initializes, so callers passing the same field get the same instance on every recomposition.
 * Lambdas typed with a RowScope receiver fill row-shaped slots such as button content. The other
 * lambdas fill plain slots such as labels, placeholders and icons. None of them read state or take
 * parameters, so their output never changes.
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
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Search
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
 * Being internal, these fragments are visible only within this module.
 */
internal object ComposableSingletonsOrdersScreen {
  /**
   * Every Icon here passes a null contentDescription, so accessibility services treat it as
   * decorative. This one is tinted from the theme's secondary text colour rather than inheriting
   * the content colour.
   */
  val refreshIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Refresh, contentDescription = null, modifier = Modifier.Companion.size(18.dp), tint = AppColors.textSecondary)
  
  }

  /**
   * The print-icon button contents all follow one layout: a 14dp icon, a 4dp gap, then 11sp text.
   * They appear here, in printLabelButtonContent and in reprintOrderButtonContent, so keep the
   * three consistent when resizing.
   */
  val profilesButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Print, contentDescription = null, modifier = Modifier.Companion.size(14.dp))
      Spacer(modifier = Modifier.Companion.width(4.dp))
      Text(text = "Perfiles", fontSize = 11.sp)
  
  }

  /**
   * Both icon and text are forced to white instead of following the button's content colour. The
   * hosting button must therefore supply a contrasting background.
   */
  val newOrderButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.Companion.size(14.dp), tint = Color.Companion.White)
      Spacer(modifier = Modifier.Companion.width(4.dp))
      Text(text = "Nuevo pedido", color = Color.Companion.White, fontSize = 11.sp)
  
  }

  val backText: @Composable RowScope.() -> Unit = {
      Text(text = "Volver")
  
  }

  /**
   * Only the wording says the reason is mandatory. Nothing in this object validates input.
   */
  val reasonLabel: @Composable () -> Unit = {
      Text(text = "Motivo (obligatorio)")
  
  }

  val reasonPlaceholder: @Composable () -> Unit = {
      Text(text = "Selecciona un motivo")
  
  }

  val reasonDetailLabel: @Composable () -> Unit = {
      Text(text = "Especifica el motivo (obligatorio)")
  
  }

  val printLabelButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Print, contentDescription = null, modifier = Modifier.Companion.size(14.dp))
      Spacer(modifier = Modifier.Companion.width(4.dp))
      Text(text = "Etiqueta", fontSize = 11.sp)
  
  }

  /**
   * This text points the user to the profiles screen. It is shown as plain text, not as a link or
   * action.
   */
  val noProfilesText: @Composable () -> Unit = {
      Text(text = "No hay perfiles. Crea uno en Perfiles.", fontSize = 12.sp)
  
  }

  val reprintOrderButtonContent: @Composable RowScope.() -> Unit = {
      Icon(imageVector = Icons.Default.Print, contentDescription = null, modifier = Modifier.Companion.size(14.dp))
      Spacer(modifier = Modifier.Companion.width(4.dp))
      Text(text = "Reimprimir comanda", fontSize = 11.sp)
  
  }

  /**
   * This white text has the same contrast requirement as newOrderButtonContent, and saveText below
   * does too.
   */
  val createOrderText: @Composable RowScope.() -> Unit = {
      Text(text = "Crear pedido", color = Color.Companion.White)
  
  }

  val cancelText: @Composable RowScope.() -> Unit = {
      Text(text = "Cancelar")
  
  }

  /**
   * The asterisk is literal text and marks the name as required only visually.
   */
  val customerNameLabel: @Composable () -> Unit = {
      Text(text = "Nombre *")
  
  }

  val phoneLabel: @Composable () -> Unit = {
      Text(text = "Teléfono")
  
  }

  val deliveryAddressLabel: @Composable () -> Unit = {
      Text(text = "Dirección de entrega")
  
  }

  val notesLabel: @Composable () -> Unit = {
      Text(text = "Notas")
  
  }

  /**
   * At 12sp, this placeholder and noProfilesText are the only plain-slot texts with an explicit
   * size. The others take the enclosing text style.
   */
  val searchPlaceholder: @Composable () -> Unit = {
      Text(text = "Buscar...", fontSize = 12.sp)
  
  }

  val searchIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Search, contentDescription = null, modifier = Modifier.Companion.size(16.dp))
  
  }

  /**
   * The remove and add icons are both 14dp without a tint, so a paired minus/plus control renders
   * them at matching size and colour.
   */
  val removeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Remove, contentDescription = null, modifier = Modifier.Companion.size(14.dp))
  
  }

  val addIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Add, contentDescription = null, modifier = Modifier.Companion.size(14.dp))
  
  }

  /**
   * This uses the same colour literal as the delete icon in deleteIcon. Change both together to
   * keep the close and delete icons matching.
   */
  val closeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = null, modifier = Modifier.Companion.size(14.dp), tint = Color(4291176488))
  
  }

  val saveText: @Composable RowScope.() -> Unit = {
      Text(text = "Guardar", color = Color.Companion.White)
  
  }

  val closeText: @Composable RowScope.() -> Unit = {
      Text(text = "Cerrar")
  
  }

  /**
   * Bold weight is the only styling here, and it sets this title apart from the plain labels.
   */
  val labelProfilesTitle: @Composable () -> Unit = {
      Text(text = "Perfiles de etiquetas", fontWeight = FontWeight.Companion.Bold)
  
  }

  /**
   * This shares its tint literal with closeIcon.
   */
  val deleteIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Delete, contentDescription = null, modifier = Modifier.Companion.size(16.dp), tint = Color(4291176488))
  
  }

  val profileNameLabel: @Composable () -> Unit = {
      Text(text = "Nombre")
  
  }

  /**
   * The "mm" in these labels is wording only. No unit conversion happens in this object.
   */
  val widthMmLabel: @Composable () -> Unit = {
      Text(text = "Ancho mm")
  
  }

  val heightMmLabel: @Composable () -> Unit = {
      Text(text = "Alto mm")
  
  }
}
