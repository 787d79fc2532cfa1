/*
 * Bundles login, overview, orders and the optional site, team, business and catalog lists into one
 * object that kotlinx.serialization encodes and decodes as a unit.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from input and decode as empty; login, overview and orders
 * have none, so decoding fails without them.
 */
@Serializable
data class BootstrapCache(
    val login: LoginResponse,
    val overview: ErpOverviewResponse,
    val sites: List<SiteSummary> = emptyList(),
    val orders: ErpOrdersResponse,
    val team: ErpTeamResponse = ErpTeamResponse(),
    val businesses: List<ErpBusiness> = emptyList(),
    val preparedProducts: List<PreparedProductSummary> = emptyList(),
    val promotions: List<PromotionSummary> = emptyList(),
    val combos: List<ComboSummary> = emptyList(),
    val reservations: List<ErpReservationInfo> = emptyList(),
)
