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
 * Draws the inventory row at each index. Selection is matched on the pair ("inventory", id), so an
 * equal id in the prepared list counts as a separate entry.
 */
class InventoryItemsContent(
    private val items: List<InventoryItemSummary>,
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
        // If the caller has not recorded whether itemScope changed, ask the composer and store the
        // answer in dirty. The next line does the same for index.
        if ((changed and 0b0110) == 0) dirty = dirty or if (composer.changed(itemScope)) 0b0100 else 0b0010
        if ((changed and 0b00110000) == 0) dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        // When neither input changed and the composer allows skipping, the row is not rebuilt.
        if (composer.shouldExecute((dirty and 0b010010011) != 0b010010010, dirty and 0b1)) {
            if (isTraceInProgress()) traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            val item: InventoryItemSummary = items[index]
            composer.startReplaceGroup(-324319761)
            sourceInformation(composer, "CN(item)*847@42730L73,844@42446L388:CombosScreen.kt#as6vlk")
            val name: String = item.name
            val category: String = item.category
            val price: String = formatCurrency(item.priceCents)
            // This key must use the same tag that ComboInventoryToggle sends, or selection will
            // never match.
            val selected: Boolean = selectedKeys.contains("inventory" to item.id)
            sourceInformationMarkerStart(composer, -149000487, "CC(remember):CombosScreen.kt#9igjgp")
            // Reuse the remembered click handler unless onToggle or the item changed.
            val invalid: Boolean = composer.changed(onToggle) or composer.changedInstance(item)
            val cached: Any? = composer.rememberedValue()
            val onClick: () -> Unit
            // Composer.Empty means nothing has been remembered yet, so a handler is always built
            // on the first pass.
            if (invalid or (cached == Composer.Empty)) {
                val toggle = ComboInventoryToggle(onToggle, item)
                composer.updateRememberedValue(toggle)
                onClick = toggle
            } else {
                onClick = cached as () -> Unit
            }
            sourceInformationMarkerEnd(composer)
            // Passes true here, while the prepared list passes false for the same position.
            ComboPickerRow(name, category, price, true, selected, onClick, composer, 3072)
            composer.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            // Keeps the row drawn previously.
            composer.skipToGroupEnd()
        }
    }
}
