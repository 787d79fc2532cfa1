/*
 * Renders one row of an inventory picker list by index. Each item gets a remembered toggle handler
 * that reports it as an "inventory" selection.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cl.teldarix.erp.core.ui.format.formatCurrency

class InventoryItemsContent(
    private val items: List<InventoryItemSummary>,
    private val selectedKeys: Set<Pair<String, String>>,
    private val onToggle: (String, String, String, String, Long) -> Unit
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item: InventoryItemSummary = items[index]
        // Reuse the remembered click handler unless onToggle or the item changed.
        val onClick = remember(onToggle, item) { ComboInventoryToggle(onToggle, item) }
        // A row is selected when the ("inventory", id) pair is in selectedKeys. It passes true
        // where prepared rows pass false.
        ComboPickerRow(item.name, item.category, formatCurrency(item.priceCents), true, selectedKeys.contains("inventory" to item.id), onClick)
    }
}
