/*
 * Click handler for a sale row: it stores this sale as the selection, then opens the detail view.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

class SaleRowClick(
    private val sale: RecentSaleSummary,
    private val selectedSale: MutableState<RecentSaleSummary?>,
    private val showDetail: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        selectedSale.value = sale
        showDetail.value = true
    }
}
