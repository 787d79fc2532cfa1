package cl.teldarix.erp.velnevex

import androidx.compose.runtime.State

internal class FavoriteFirstPreparedComparator(
    private val favoriteIds: State<Set<String>>,
) : java.util.Comparator<PreparedProductSummary> {
    /**
     * The swapped arguments put favorites first, as with inventory items; ties give zero.
     */
    override fun compare(
        a: PreparedProductSummary,
        b: PreparedProductSummary,
    ): Int = compareValues(
        favoriteIds.value.contains(b.id),
        favoriteIds.value.contains(a.id),
    )
}
