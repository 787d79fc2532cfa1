/*
 * Builds one row of a lazy warehouse list: invoke looks up the warehouse at the given index, wraps
 * edit and delete in remembered action objects, and passes them with the current saving flag to
 * WarehouseCard. The state holders are handed to the actions as objects, not as their current
 * values.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope

// Item content of the warehouse list: renders one WarehouseCard per warehouse.
class WarehouseItemContent(
    private val items: List<ErpWarehouse>,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val saving: MutableState<Boolean>,
    private val editing: MutableState<ErpWarehouse?>,
    private val errorMessage: MutableState<String?>,
    private val warehouses: MutableState<List<ErpWarehouse>>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this throws IndexOutOfBoundsException.
        val warehouse = items[index]
        // Reading saving.value during composition makes the row recompose whenever the flag
        // changes.
        val isSavingWarehouse = saving.value
        val onEdit = remember(warehouse) { EditWarehouseAction(warehouse, editing) }
        // Keyed on the request inputs and the warehouse, so a new token or business creates a new
        // action rather than reusing the old one.
        val onDelete = remember(scope, apiBaseUrl, accessToken, businessId, warehouse) {
            DeleteWarehouseAction(scope, saving, errorMessage, apiBaseUrl, accessToken, businessId, warehouse, warehouses)
        }
        WarehouseCard(warehouse, isSavingWarehouse, onEdit, onDelete)
    }
}
