package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType

object ErpApi {

    suspend fun emitSaleDocument(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        request: EmitSaleRequest
    ): EmitSaleResult {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val responseBody: HttpResponse = httpClient.post("$apiBaseUrl/platform/erp/dte/emit-sale-document") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        // The status is never checked here, so any body that decodes as an EmitSaleResult is
        // returned as is, even one sent with an error status.
        val raw = responseBody.body<String>()
        // An unparseable body becomes a failed result carrying the HTTP status.
        return runCatching { apiJson.decodeFromString(EmitSaleResult.serializer(), raw) }
            .getOrDefault(
                EmitSaleResult(
                    success = false,
                    errorMessage = "Respuesta invalida del servidor (${responseBody.status.value})"
                )
            )
    }

    suspend fun getSaleEmission(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        saleId: String
    ): SaleEmission? {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.get("$apiBaseUrl/platform/erp/dte/emission/$saleId") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
        }
        // A non-2xx status and a body that fails to decode both give null, so a caller cannot tell
        // a missing emission from a failed request.
        if (response.status.value !in 200..299) return null
        return runCatching { apiJson.decodeFromString(SaleEmission.serializer(), response.body<String>()) }
            .getOrNull()
    }

}
