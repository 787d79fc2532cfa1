package cl.teldarix.erp.velnevex

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

/**
 * Requests focus on the barcode field, waits briefly and then hides the soft keyboard.
 */
suspend fun focusAndHideKeyboard(
    barcodeFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    barcodeFocusRequester.requestFocus()
    // Focus is requested first so the keyboard is hidden after the field takes focus.
    delay(100)
    keyboardController?.hide()
}
