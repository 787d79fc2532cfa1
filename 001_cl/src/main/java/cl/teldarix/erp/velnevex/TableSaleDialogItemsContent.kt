/*
 * Renders one row of the table-sale item list from its index. The row gets a blue fill and a
 * primary-colour border when the item's id is already in the shared selection, and taps go through
 * tableSaleItemAdder with that same selection state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cl.teldarix.erp.core.ui.theme.AppColors

class TableSaleDialogItemsContent(
  private val items: List<InventoryItemSummary>,
  private val selectedItems: MutableState<List<Pair<InventoryItemSummary, Int>>>,
) {
  @Composable
  operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
    val item = items[index]
    // Matching by id means a different instance with the same id still counts as selected.
    val isSelected = selectedItems.value.any { it.first.id == item.id }
    // tableSaleItemAdder is called only when item changes, and the function it returns is kept as
    // the click handler across recompositions.
    Surface(modifier = Modifier.fillMaxWidth().clickable(onClick = remember(item) { tableSaleItemAdder(item, selectedItems) }), shape = RoundedCornerShape(10.dp), color = if (isSelected) Color(0xFFE3F2FD) else AppColors.surfaceAlt, border = if (isSelected) BorderStroke(2.dp, MaterialTheme.colorScheme.primary) else null) {
        PosSalesItemContent("", item)
    }
  }
}
