/*
 * Snapshot of a business for widgets; nullable fields default to null, which keeps a missing
 * figure apart from zero, while workdayOpen defaults to false and sales are whole cents.
 */
package cl.teldarix.erp.velnevex

data class WidgetOverview(
    val businessName: String? = null,
    val workdayOpen: Boolean = false,
    val todaySalesCents: Long? = null,
    val todaySalesCount: Int? = null,
    val totalProducts: Int? = null,
    val lowStockCount: Int? = null,
    val activeEmployees: Int? = null,
    val totalEmployees: Int? = null,
    val recentSales: List<WidgetSale>? = null,
    val criticalProducts: List<WidgetInventoryItem>? = null,
    val employees: List<WidgetEmployee>? = null,
)
