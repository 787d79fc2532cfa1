/*
 * Adds one dropdown menu entry per id-label pair to a lazy list, reporting the chosen id and
 * resetting the shared menu and search state.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState

internal fun LazyListScope.prdDropdownFieldItems(
    items: List<Pair<String, String>>,
    onSelect: (String) -> Unit,
    expanded: MutableState<Boolean>,
    searchQuery: MutableState<String>,
) {
    // Each pair is destructured: the label is shown, and only the id reaches onSelect.
    items(items) { (id, label) ->
        DropdownMenuItem(
            text = { Text(label) },
            onClick = {
                // Picking an option closes the menu and clears the search text
                onSelect(id)
                expanded.value = false
                searchQuery.value = ""
            },
        )
    }
}
