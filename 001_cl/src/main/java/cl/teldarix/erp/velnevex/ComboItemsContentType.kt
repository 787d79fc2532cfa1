package cl.teldarix.erp.velnevex

// Default content type for the combo list items: always null.
object ComboItemsContentType : (Any?) -> Void? {
    override fun invoke(
        item: Any?
    ): Void? {
        // Every item gets null, whatever its type, so all items share one content type.
        return null
    }
}
