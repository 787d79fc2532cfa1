package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse

class ErpApi {
    // Calls the ERP overview endpoint and turns the response into the widget summary; any failure yields null.
    suspend fun fetchOverview(
        baseUrl: String,
        accessToken: String,
        businessId: String
    ): WidgetOverview? {
        return try {
            val normalizedBase = normalizeApiBaseUrl(baseUrl)
            val url = "$normalizedBase/platform/erp/overview"

            val response: HttpResponse = httpClient.get(url) {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }

            if (response.status.value !in 200..299) {
                return null
            }

            val body: String = response.body()
            val overview = decodeOverviewResponse(body)

            // Active items at or below their minimum stock (at least 1)
            val lowStockItems = overview.inventorySnapshot.filter {
                // Uses a floor of 1 so items with a minimum of 0 still count as low. With minimum
                // 0 and stock 1 the item is low; with minimum 5, stock 5 is low and 5.5 is not.
                it.status == "ACTIVE" && it.stock <= maxOf(it.minimumStock, 1.0)
            }
            val presentSalespeopleCount = overview.attendance.count { it.status == "CHECKED_IN" }
            // Only PAID or FULFILLED sales count toward the totals.
            val todaySales = overview.recentSales.filter { it.status == "PAID" || it.status == "FULFILLED" }
            val todaySalesCents = todaySales.sumOf { it.totalCents }
            val todaySalesCount = todaySales.size
            val activeWorkday = overview.activeWorkday != null

            WidgetOverview(
                null,
                activeWorkday = activeWorkday,
                todaySalesCents = todaySalesCents,
                todaySalesCount = todaySalesCount,
                inventoryCount = overview.inventorySnapshot.count { it.status == "ACTIVE" },
                inventoryLowCount = lowStockItems.size,
                presentSalespeopleCount = presentSalespeopleCount,
                totalSalespeopleCount = overview.team.size,
                recentSales = overview.recentSales.take(5).map {
                    // Takes the first five recent sales of any status, so this list can show sales
                    // left out of the totals.
                    WidgetSale(
                        customerName = it.customerName.ifBlank { "Cliente" },
                        totalCents = it.totalCents,
                        createdAt = it.createdAt ?: ""
                    )
                },
                lowStockItems = lowStockItems.take(5).map {
                    WidgetInventoryItem(
                        name = it.name,
                        stock = it.stock,
                        unit = it.unit.ifBlank { "ud" }
                    )
                },
                employees = overview.team.map { member ->
                    val isPresent = overview.attendance.any {
                        // A member counts as present only with a CHECKED_IN record matching their
                        // id.
                        it.salespersonId == member.id && it.status == "CHECKED_IN"
                    }
                    WidgetEmployee(
                        name = member.name.ifBlank { member.email },
                        isPresent = isPresent
                    )
                }
            )
        } catch (e: Exception) {
            // Network, decoding and URL errors all give null, like a non-2xx status.
            null
        }
    }

}
