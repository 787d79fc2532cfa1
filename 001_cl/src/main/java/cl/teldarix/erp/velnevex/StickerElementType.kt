/*
 * Lists four element kinds: name, price, barcode and free text.
 */
package cl.teldarix.erp.velnevex

enum class StickerElementType {
    NAME,
    PRICE,
    BARCODE,
    TEXT
}
