package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess

class ErpApi {
    suspend fun getWorkdayDetail(
        baseUrl: String,
        accessToken: String,
        businessId: String?,
        workdayId: String,
    ): WorkdayDetailResponse {
        val response: HttpResponse = getHttpClient()
            .get("${normalizeApiBaseUrl(baseUrl)}/platform/erp/workday/$workdayId/detail") {
                bearerAuth(accessToken)
                // The business header is only sent when an id is given
                if (!businessId.isNullOrBlank()) {
                    // A blank id counts as absent too, so whitespace never reaches this header.
                    header("x-teldarix-erp-business-id", businessId)
                }
            }
        // Any non-2xx status throws ApiException built from the raw body text, so callers never
        // receive a partly filled WorkdayDetailResponse.
        if (!response.status.isSuccess()) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
        return response.body()
    }
}
