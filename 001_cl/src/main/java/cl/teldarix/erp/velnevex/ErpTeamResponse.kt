/*
 * Serializable payload of salesperson and finance entry summaries, where each list falls back to
 * empty when absent.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class ErpTeamResponse(
    val salespeople: List<SalespersonSummary> = emptyList(),
    val financeEntries: List<FinanceEntrySummary> = emptyList(),
)
