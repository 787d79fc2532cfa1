package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Same as InventoryItemsContent, but for prepared products. Selection is keyed on ("prepared", id)
 * and the price comes from salePriceCents.
 */
class PreparedItemsContent(
    private val items: List<PreparedProductSummary>,
    private val selectedKeys: Set<Pair<String, String>>,
    private val onToggle: (String, String, String, String, Long) -> Unit
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty: Int = changed
        if ((changed and 0b0110) == 0) dirty = dirty or if (composer.changed(itemScope)) 0b0100 else 0b0010
        if ((changed and 0b00110000) == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        if (composer.shouldExecute((dirty and 0b010010011) != 0b010010010, dirty and 0b1)) {
            if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            val item: PreparedProductSummary = items[index]
            composer.startReplaceGroup(-1889181622)
            sourceInformation(composer, "CN(item)*855@43287L80,852@42999L399:CombosScreen.kt#as6vlk")
            val name: String = item.name
            val category: String = item.category
            val price: String = formatCurrency(item.salePriceCents)
            // This key must use the same "prepared" tag that ComboPreparedToggle sends.
            val selected: Boolean = selectedKeys.contains("prepared" to item.id)
            sourceInformationMarkerStart(composer, -338027110, "CC(remember):CombosScreen.kt#9igjgp")
            // Reuse the remembered click handler unless onToggle or the item changed.
            val invalid: Boolean = composer.changed(onToggle) or composer.changedInstance(item)
            val cached: Any? = composer.rememberedValue()
            val onClick: () -> Unit
            // Builds a new handler on the first pass or when onToggle or the item changed.
            if (invalid or (cached == Composer.Empty)) {
                val toggle = ComboPreparedToggle(onToggle, item)
                composer.updateRememberedValue(toggle)
                onClick = toggle
            } else {
                onClick = cached as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            ComboPickerRow(name, category, price, false, selected, onClick, composer, 3072)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
