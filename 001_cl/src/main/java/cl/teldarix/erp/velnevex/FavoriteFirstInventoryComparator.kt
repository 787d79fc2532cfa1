package cl.teldarix.erp.velnevex

import androidx.compose.runtime.State

internal class FavoriteFirstInventoryComparator(
    private val favoriteIds: State<Set<String>>,
) : java.util.Comparator<InventoryItemSummary> {
    /**
     * Comparing b before a reverses false < true, so favorites sort first; ties give zero.
     */
    override fun compare(
        a: InventoryItemSummary,
        b: InventoryItemSummary,
    ): Int = compareValues(
        favoriteIds.value.contains(b.id),
        favoriteIds.value.contains(a.id),
    )
}
