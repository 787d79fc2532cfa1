package cl.teldarix.erp.velnevex

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Key handler that treats main and numpad Enter alike and returns whether it consumed the event.
 */
internal class EnterKeySubmitHandlerB constructor(
    private val submitLogin: () -> Unit,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
        if (isEnter) {
            // Enter is consumed on both down and up; the login is submitted only on key up.
            if (event.type == KeyEventType.KeyUp) submitLogin()
            return true
        }
        // Other keys return false, so other handlers still receive them.
        return false
    }
}
