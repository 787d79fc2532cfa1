/*
 * Marks its device as the selected one by writing it into the shared state when invoked.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

private class SelectDeviceAction(
    val dev: BtDevice,
    val selectedState: MutableState<BtDevice?>
) : () -> Unit {
    override fun invoke() {
        selectedState.value = dev
    }
}
