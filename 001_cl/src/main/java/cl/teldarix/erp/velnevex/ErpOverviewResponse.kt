/*
 * Declares one serializable data class that groups an ERP overview into a single response object,
 * covering membership and KPIs, sales, staff, configuration and tax-service settings.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode a payload that omits any key:
 * missing lists become empty, the three config objects and the active workday become null, and
 * siiEnvironment falls back to PROD.
 */
@Serializable
data class ErpOverviewResponse(
    val membership: MembershipInfo = MembershipInfo(),
    val linkedSites: List<SiteSummary> = emptyList(),
    val kpis: KpisInfo = KpisInfo(),
    val inventorySnapshot: List<InventoryItemSummary> = emptyList(),
    val recentSales: List<RecentSaleSummary> = emptyList(),
    val alerts: List<AlertSummary> = emptyList(),
    val workdays: List<WorkdaySummary> = emptyList(),
    val activeWorkday: WorkdaySummary? = null,
    val sitePerformance: List<SitePerformanceSummary> = emptyList(),

    val tables: List<TableSummary> = emptyList(),
    val team: List<SalespersonSummary> = emptyList(),
    val financeEntries: List<FinanceEntrySummary> = emptyList(),
    val attendance: List<AttendanceSummary> = emptyList(),

    val floorConfig: FloorConfig? = null,
    val categoryConfig: CategoryConfig? = null,
    val salesConfig: SalesConfig? = null,

    val customers: List<ErpCustomerSummary> = emptyList(),

    val emissionTier: String? = null,

    val siiConfigured: Boolean = false,
    val siiStatus: String = "",
    val siiEnvironment: String = "PROD",
)
