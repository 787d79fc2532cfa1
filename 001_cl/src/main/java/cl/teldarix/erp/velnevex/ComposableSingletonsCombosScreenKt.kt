/*
 * Supplies fixed Compose content for a lazy list and its search fields: two close icons and five
 * LazyItemScope text items, either section headers or messages for when a section has nothing to
 * show. Each lambda is built once as a property of this singleton, and the getters hand back that
 * same instance on every call, so callers never allocate new content lambdas on recomposition.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

public object CombosScreenSlots {
  /**
   * A null contentDescription leaves the icon unannounced by accessibility services; it is drawn
   * at 14dp with the CbMuted tint.
   */
  private val clearSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(14.dp),
        tint = CbMuted)
  }

  /**
   * Identical to clearSearchIcon but a separate instance, so the two search fields can be changed
   * independently.
   */
  private val clearPickerSearchIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Close, contentDescription = null, modifier = Modifier.size(14.dp),
        tint = CbMuted)
  }

  /**
   * Only this item pads itself, by 16dp; the other text items pass a plain Modifier.
   */
  private val noResultsItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "Sin resultados", modifier = Modifier.padding(16.dp), color = CbMuted, fontSize =
        12.sp)
  }

  private val combosHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "COMBOS Y MENÚS", color = CbMuted, fontSize = 11.sp, fontWeight =
        FontWeight.SemiBold)
  }

  private val noCombosItem: @Composable LazyItemScope.() -> Unit = {
    Text(text =
        "Aún no hay combos. Créalos en Productos → Combos y Menús.", modifier =
        Modifier, color = CbMuted, fontSize = 11.sp)
  }

  /**
   * The 6dp Spacer is emitted before the text inside the same item, which puts a gap between this
   * header and whatever sits above it.
   */
  private val offersHeaderItem: @Composable LazyItemScope.() -> Unit = {
    Spacer(modifier = Modifier.height(6.dp))
    Text(text = "OFERTAS", color = CbMuted, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
  }

  private val noOffersItem: @Composable LazyItemScope.() -> Unit = {
    Text(text =
        "Aún no hay ofertas. Créalas en el menú Ofertas.", modifier = Modifier, color =
        CbMuted, fontSize = 11.sp)
  }

  /**
   * Each getter returns the stored property unchanged.
   */
  public fun getClearSearchIcon(): @Composable () -> Unit = clearSearchIcon

  public fun getClearPickerSearchIcon(): @Composable () -> Unit = clearPickerSearchIcon

  public fun getNoResultsItem(): @Composable LazyItemScope.() -> Unit =
      noResultsItem

  public fun getCombosHeaderItem(): @Composable LazyItemScope.() -> Unit =
      combosHeaderItem

  public fun getNoCombosItem(): @Composable LazyItemScope.() -> Unit =
      noCombosItem

  public fun getOffersHeaderItem(): @Composable LazyItemScope.() -> Unit =
      offersHeaderItem

  public fun getNoOffersItem(): @Composable LazyItemScope.() -> Unit =
      noOffersItem
}
