/*
 * Click handler that passes its fixed inventory item to the sticker request callback.
 */
package cl.teldarix.erp.velnevex

internal class StickerRequestAction(
    private val onStickerRequest: (InventoryItemSummary) -> Unit,
    private val item: InventoryItemSummary,
) : () -> Unit {
    override fun invoke() = onStickerRequest(item)
}
