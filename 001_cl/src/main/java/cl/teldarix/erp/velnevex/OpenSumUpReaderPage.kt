package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/** Abre la página del lector SumUp y vuelca el resultado en el estado compartido de la sección. */
internal fun openSumUpReaderPage(
    sumupAction: MutableState<Boolean>,
    message: MutableState<String>,
    sumupStatusTick: MutableState<Int>,
) {
    // Set before the call; only the callback resets it.
    sumupAction.value = true
    SumUpPos.openReaderPage { success, text ->
        message.value = text
        // Incremented whatever the outcome.
        sumupStatusTick.value = sumupStatusTick.value + 1
        sumupAction.value = false
    }
}
