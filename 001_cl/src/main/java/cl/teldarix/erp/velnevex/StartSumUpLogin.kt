package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

/** Lanza [SumUpPos.startLogin] y vuelca el resultado en el estado compartido de la sección. */
internal fun startSumUpLogin(
    sumupAction: MutableState<Boolean>,
    affiliateDraft: MutableState<String>,
    message: MutableState<String>,
    sumupStatusTick: MutableState<Int>,
) {
    // Marks an action in progress; only the callback below clears it.
    sumupAction.value = true
    SumUpPos.startLogin(affiliateDraft.value.trim()) { success, text ->
        message.value = text
        // The counter changes on every result, success or not.
        sumupStatusTick.value = sumupStatusTick.value + 1
        sumupAction.value = false
    }
}
