/*
 * Turns a per-product grid span function into the scope-and-index form that a lazy grid uses.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class WalkInGridItemSpan(
    private val span: LazyGridItemSpanScope.(PreparedProductSummary) -> GridItemSpan,
    private val items: List<PreparedProductSummary>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        // Calls the span function with the given scope as its receiver.
        return scope.span(items[index])
    }
}
