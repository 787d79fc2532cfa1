/*
 * Groups a login result, an overview, sites and orders into one immutable data value with
 * generated equality and copy.
 */
package cl.teldarix.erp.velnevex

data class ErpBootstrap(
    val login: LoginResponse,
    val overview: ErpOverviewResponse,
    val sites: List<SiteSummary>,
    val orders: ErpOrdersResponse,
    val team: ErpTeamResponse = ErpTeamResponse(),
    val businesses: List<ErpBusiness> = emptyList(),
    val preparedProducts: List<PreparedProductSummary> = emptyList(),
    val promotions: List<PromotionSummary> = emptyList(),
    val combos: List<ComboSummary> = emptyList(),
    val reservations: List<ErpReservationInfo> = emptyList(),
)
