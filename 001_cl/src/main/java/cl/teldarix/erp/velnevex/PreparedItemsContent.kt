/*
 * Renders one row of a prepared-product picker list by index. Each product gets a remembered
 * toggle handler that reports it under the "prepared" tag.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cl.teldarix.erp.core.ui.format.formatCurrency

class PreparedItemsContent(
    private val items: List<PreparedProductSummary>,
    private val selectedKeys: Set<Pair<String, String>>,
    private val onToggle: (String, String, String, String, Long) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item: PreparedProductSummary = items[index]
        // Reuse the remembered click handler unless onToggle or the item changed.
        val onClick = remember(onToggle, item) { ComboPreparedToggle(onToggle, item) }
        // Shows the sale price and passes false where inventory rows pass true. Selection matches
        // the ("prepared", id) pair, so an inventory item with the same id does not count.
        ComboPickerRow(item.name, item.category, formatCurrency(item.salePriceCents), false, selectedKeys.contains("prepared" to item.id), onClick)
    }
}
