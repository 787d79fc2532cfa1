package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header

/**
 * HTTP client for the ERP API.
 *
 * Every request is sent with the bearer token [accessToken].
 * Responses are returned as raw strings.
 *
 * Authentication header: Authorization: Bearer {accessToken}
 * Business selection: business id header (optional in [fetchOrders])
 */
internal object ErpApi {

    /**
     * Fetches ERP orders from the API.
     *
     * @param baseUrl    API origin; normalized before use.
     * @param limit      Maximum number of orders to return, clamped to 1–1000. Null sends no limit.
     * @param accessToken Session token sent as bearer authorization.
     * @param businessId Optional business ID, sent as the business id header when not blank.
     * @return Raw response body.
     * @throws ApiException on non-2xx HTTP status.
     */
    suspend fun fetchOrders(
        baseUrl: String,
        limit: Int?,
        accessToken: String,
        businessId: String?,
    ): String {
        val apiBaseUrl = baseUrl.normalizeApiBaseUrl()
        val queryParams = buildString {
            // Out-of-range limits are clamped, not rejected: 0 becomes 1 and 5000 becomes 1000. A
            // null limit leaves the query string empty, so the URL has no "?".
            if (limit != null) append("?limit=${limit.coerceIn(1, 1_000)}")
        }
        val url = "$apiBaseUrl/platform/erp/orders$queryParams"

        val response = httpClient.get(url) {
            bearerAuth(accessToken)
            // A null or blank business ID omits the header entirely rather than sending an empty
            // value.
            if (!businessId.isNullOrBlank()) {
                header("x-teldarix-erp-business-id", businessId)
            }
        }

        val statusCode = response.status.value
        // The body is read before the status check so that error responses can supply the
        // exception message.
        val body = response.body<String>()

        if (statusCode !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }
        return body
    }

    /**
     * Fetches all combo definitions from the API.
     *
     * @param baseUrl     API origin; normalized before use.
     * @param accessToken Session token sent as bearer authorization.
     * @param businessId  Business ID, sent as the business id header.
     * @return Raw response body.
     * @throws ApiException on non-2xx HTTP status.
     */
    suspend fun getCombos(
        baseUrl: String,
        accessToken: String,
        businessId: String,
    ): String {
        val apiBaseUrl = baseUrl.normalizeApiBaseUrl()
        val url = "$apiBaseUrl/platform/erp/combos"

        val response = httpClient.get(url) {
            bearerAuth(accessToken)
            // Unlike fetchOrders, the header is always sent here, even when the business ID is
            // blank.
            header("x-teldarix-erp-business-id", businessId)
        }

        val statusCode = response.status.value
        val body = response.body<String>()

        if (statusCode !in 200..299) {
            throw ApiException(extractErrorMessage(body))
        }
        return body
    }
}
