/*
 * Draws one clickable card per workday in a lazy list. One instance holds the list, the coroutine
 * scope, the connection details and the detail-view state that all cards share. Content looks up
 * its item by index, so the index must fall within items. Clicking a card hands that workday and
 * the shared state holders to WorkdayDetailClick.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors
import kotlinx.coroutines.CoroutineScope

internal class WorkdayItemContent(
    private val items: List<WorkdaySummary>,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap?,
    private val businessId: String,
    private val isLoadingDetail: MutableState<Boolean>,
    private val detailError: MutableState<String?>,
    private val selectedWorkdayDetail: MutableState<WorkdayDetail?>,
    private val detailTab: MutableState<String>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val w = items[index]
        // Any status other than "OPEN" counts as not open when the card is drawn.
        val open = w.status == "OPEN"
        // Remembered per workday and connection values. The state holders are not keys, so each
        // remembered handler keeps the holders it captured first.
        val onClick = remember(scope, apiBaseUrl, bootstrap, businessId, w) {
            WorkdayDetailClick(
                scope = scope,
                isLoadingDetail = isLoadingDetail,
                detailError = detailError,
                apiBaseUrl = apiBaseUrl,
                bootstrap = bootstrap,
                businessId = businessId,
                w = w,
                selectedWorkdayDetail = selectedWorkdayDetail,
                detailTab = detailTab
            )
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(12.dp),
            color = AppColors.surfaceAlt
        ) {
            WorkdayCardContent(open, w)
        }
    }
}
