/*
 * No-argument callback that stores its zone in editingZone, selecting it for editing.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

class EditZoneClick(
    private val zone: KdsZoneConfig,
    private val editingZone: MutableState<KdsZoneConfig?>,
) : () -> Unit {

    override fun invoke() {
        editingZone.value = zone
    }
}
