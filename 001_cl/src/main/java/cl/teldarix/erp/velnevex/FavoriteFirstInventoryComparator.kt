/*
 * Orders inventory items so favorites come first, checking the current favorite set on each
 * comparison.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class FavoriteFirstInventoryComparator(
    private val favoriteIds: MutableState<Set<Any?>>,
) : java.util.Comparator<InventoryItemSummary> {
    /**
     * Passing b before a reverses false-before-true, so a favorite a returns -1 and goes first;
     * equal favorite status returns 0.
     */
    override fun compare(
        a: InventoryItemSummary,
        b: InventoryItemSummary,
    ): Int = compareValues(
        favoriteIds.value.contains(b.id),
        favoriteIds.value.contains(a.id),
    )
}
