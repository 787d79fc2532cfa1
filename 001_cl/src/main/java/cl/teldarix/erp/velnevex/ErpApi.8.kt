package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ErpApi {
    private val BusinessIdHeader = "x-teldarix-erp-business-id"

    suspend fun loadBootstrap(
        baseUrl: String,
        accessToken: String,
        login: LoginResponse,
        businessId: String?,
    ): ErpBootstrap {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)

        suspend fun fetch(path: String, withBusiness: Boolean): HttpResponse =
            httpClient.get("$apiBaseUrl$path") {
                bearerAuth(accessToken)
                // The business header is sent only when the caller asks for it and a businessId
                // was given.
                if (withBusiness && businessId != null) {
                    header(BusinessIdHeader, businessId)
                }
            }

        suspend fun checkStatus(response: HttpResponse) {
            // Only 200..299 counts as success. Otherwise the response body is passed to
            // extractErrorMessage.
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(response.body<String>()))
            }
        }

        fun <T> decodeApi(raw: String, strategy: DeserializationStrategy<T>): T =
            try {
                apiJson.decodeFromString(strategy, raw)
            } catch (e: Throwable) {
                // Every decode failure becomes an ApiException. The parser's message is used when
                // present, otherwise a generic one.
                throw ApiException(e.message ?: "No pudimos leer la respuesta del servidor.")
            }

        // Throws when the value is present but not a primitive.
        fun JsonObject.textOrNull(key: String): String? =
            this[key]?.jsonPrimitive?.contentOrNull

        // ── Critical requests (throw on failure) ──────────────────────────────
        val overviewResponse = fetch("/platform/erp/overview", withBusiness = true)
        // Any non-2xx response from the overview, sites or orders endpoints aborts the bootstrap,
        // and later requests are then never sent.
        checkStatus(overviewResponse)

        val sitesResponse = fetch("/platform/sites", withBusiness = false)
        checkStatus(sitesResponse)

        val ordersResponse = fetch("/platform/erp/orders", withBusiness = false)
        checkStatus(ordersResponse)

        // ── Non-critical requests (fallback to empty on failure) ───────────────
        val businessesResponse = fetch("/platform/erp/businesses", withBusiness = false)
        // A non-2xx response yields an empty list, but a 2xx body that fails to decode still
        // throws ApiException out of the bootstrap.
        val businesses = if (businessesResponse.status.value in 200..299)
            decodeApi(businessesResponse.body(), ListSerializer(ErpBusiness.serializer()))
        else emptyList()

        val products = try {
            // Any exception while loading products falls back to an empty list, so the bootstrap
            // continues.
            getProducts(baseUrl, accessToken, businessId ?: "")
        } catch (e: Exception) {
            emptyList()
        }

        val promotions = try {
            val response = fetch("/platform/erp/promotions", withBusiness = true)
            if (response.status.value in 200..299)
                decodeApi(response.body(), ListSerializer(PromotionSummary.serializer()))
            else emptyList()
        } catch (e: Exception) {
            emptyList()
        }

        val combos = try {
            getCombos(baseUrl, accessToken, businessId ?: "")
        } catch (e: Exception) {
            emptyList()
        }

        // ── Decode overview ───────────────────────────────────────────────────
        val overview = decodeOverviewResponse(overviewResponse.body<String>())

        // ── Reservations (raw JSON extraction) ─────────────────────────────────
        val reservations = runCatching {
            val raw = overviewResponse.body<String>()
            val root = apiJson.parseToJsonElement(raw).jsonObject
            // A missing "reservations" key gives an empty list. A non-array value or a malformed
            // element makes runCatching return an empty list for the whole set.
            val arr = root["reservations"]?.jsonArray ?: return@runCatching emptyList<ErpReservationInfo>()
            arr.map { el ->
                val obj = el.jsonObject
                ErpReservationInfo(
                    id = obj.textOrNull("id") ?: "",
                    title = obj.textOrNull("title") ?: "",
                    customerName = obj.textOrNull("customerName") ?: "",
                    customerPhone = obj.textOrNull("customerPhone") ?: "",
                    startsAt = obj.textOrNull("startsAt") ?: "",
                    endsAt = obj.textOrNull("endsAt") ?: "",
                    employeeId = obj.textOrNull("employeeId") ?: "",
                    employeeName = obj.textOrNull("employeeName") ?: "",
                    serviceType = obj.textOrNull("serviceType") ?: "",
                    notes = obj.textOrNull("notes") ?: "",
                    status = obj.textOrNull("status") ?: "PENDING",
                    color = obj.textOrNull("color") ?: "",
                    linkedTableId = obj.textOrNull("linkedTableId"),
                    items = obj["items"]?.jsonArray?.mapNotNull { itemEl ->
                        val item = itemEl.jsonObject
                        // Items without a readable name are dropped. Missing quantity defaults to
                        // 1.0 and missing price to 0.
                        val name = item.textOrNull("name") ?: return@mapNotNull null
                        ErpReservationItemInfo(
                            source = item.textOrNull("source") ?: "SERVICE",
                            refId = item.textOrNull("refId") ?: "",
                            name = name,
                            quantity = item.textOrNull("quantity")?.toDoubleOrNull() ?: 1.0,
                            unitPriceCents = item.textOrNull("unitPriceCents")?.toLongOrNull() ?: 0L,
                        )
                    } ?: emptyList(),
                )
            }
        }.getOrDefault(emptyList())

        // Sites and orders are decoded only here, so a bad body there throws after every other
        // request has already run.
        return ErpBootstrap(
            login = login,
            financial = overview,
            sites = decodeApi(sitesResponse.body(), ListSerializer(SiteSummary.serializer())),
            orders = decodeApi(ordersResponse.body(), ErpOrdersResponse.serializer()),
            team = ErpTeamResponse(collaborators = overview.team, entries = overview.financeEntries),
            businesses = businesses,
            products = products,
            promotions = promotions,
            combos = combos,
            reservations = reservations,
        )
    }

}
