package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

object ErpApi {

    /**
     * imageData is always sent. Each identifying or descriptive field is left out of the JSON
     * entirely when null, not sent as null.
     */
    suspend fun uploadProductImage(
        baseUrl: String,
        accessToken: String,
        imageData: String,
        itemId: String? = null,
        barcode: String? = null,
        sku: String? = null,
        businessId: String? = null,
        name: String? = null,
        brand: String? = null,
        category: String? = null
    ): UploadImageResult {
        val apiBaseUrl = normalizeApiBaseUrl(baseUrl)
        val response = httpClient.post("$apiBaseUrl/platform/erp/inventory/upload-product-image") {
            bearerAuth(accessToken)
            contentType(ContentType.Application.Json)
            // Optional fields are only sent when they are set
            setBody(buildJsonObject {
                put("imageData", imageData)
                itemId?.let { put("itemId", it) }
                barcode?.let { put("barcode", it) }
                sku?.let { put("sku", it) }
                businessId?.let { put("businessId", it) }
                name?.let { put("name", it) }
                brand?.let { put("brand", it) }
                category?.let { put("category", it) }
            })
        }
        // Only 2xx responses are parsed as UploadImageResult. Any other status reads the body as
        // plain text, so a non-JSON error page still produces an ApiException message.
        if (response.status.value in 200..299) {
            return response.body<UploadImageResult>()
        }
        throw ApiException(extractErrorMessage(response.body<String>()))
    }

}
