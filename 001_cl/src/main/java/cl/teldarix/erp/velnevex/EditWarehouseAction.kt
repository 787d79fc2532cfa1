/*
 * A no-argument callback that passes its fixed warehouse to setEditingWarehouse with the editing
 * state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class EditWarehouseAction(
    private val warehouse: ErpWarehouse,
    private val editing: MutableState<ErpWarehouse?>
) : () -> Unit {
    override fun invoke() {
        setEditingWarehouse(editing, warehouse)
    }
}
