/*
 * Requests focus on the barcode field, waits 100 ms, then hides the soft keyboard if a controller
 * exists.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.delay

internal suspend fun focusAndHideKeyboard(
    barcodeFocusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    barcodeFocusRequester.requestFocus()
    delay(100)
    keyboardController?.hide()
}
