/*
 * Key handler for a sidebar search field: Escape clears a non-empty query and consumes the event.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

internal class SidebarEscapeClearKey(
    private val query: MutableState<String>
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down counts, and with an empty query Escape returns false so other handlers can
        // still receive it.
        if (ev.type == KeyEventType.KeyDown && ev.key == Key.Escape && query.value.isNotEmpty()) {
            query.value = ""
            return true
        }
        return false
    }
}
