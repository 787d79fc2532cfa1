package cl.teldarix.erp.velnevex

import java.awt.event.KeyEvent

/**
 * Casts Any to java.awt.event.KeyEvent.
 * Returns the printable character code, or 0 if not a printable key.
 */
internal fun extractCharFromKeyEvent(event: Any): Int {
    // Events that are not AWT key events also return 0, so callers cannot tell them from
    // non-printable keys.
    val awtEvent = event as? KeyEvent ?: return 0
    val code = awtEvent.keyChar.code
    // Only printable characters (space = 0x20, ~ = 0x7E)
    return if (code in 0x20..0x7E) code else 0
}
