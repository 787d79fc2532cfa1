package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.bearerAuth
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.patch
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Every call sends the bearer token and the business id header. Any status outside 200..299
 * becomes an ApiException, with a message taken from the response body.
 */
object ErpApi {
    // --- Mercado Pago ---

    /**
     * Actualiza el modo de operación de un terminal Mercado Pago vinculado a un negocio.
     */
    suspend fun updateMercadoPagoTerminalMode(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        mercadoPagoAccessToken: String,
        terminalId: String,
        operatingMode: String,
    ) {
        val client = httpClient
        // This call does not go through offlineFallbackOrEnqueue, so a failure reaches the caller
        // immediately and is not queued.
        val response = client.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/payment-terminals/mercadopago/mode") {
            bearerAuth(accessToken)
            header("x-teldarix-erp-business-id", businessId)
            contentType(ContentType.Application.Json)
            setBody(buildJsonObject {
                // The business id is sent both in the header and as linkedBusinessId in the body.
                put("linkedBusinessId", businessId)
                put("accessToken", mercadoPagoAccessToken)
                put("terminalId", terminalId)
                put("operatingMode", operatingMode)
            })
        }
        if (response.status.value !in 200..299) {
            throw ApiException(extractErrorMessage(response.body<String>()))
        }
    }

    // --- Reservas ---

    suspend fun getReservations(baseUrl: String, accessToken: String, businessId: String): List<ErpReservationInfo> =
        cachedRead("reservations", { raw -> decodeApiBody<List<ErpReservationInfo>>(raw) }) {
            val response = httpClient.get("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations") {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }
            // The body is read before the status check so the error message can be taken from the
            // same text.
            val raw = response.body<String>()
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(raw))
            }
            // Only a 2xx body is returned to cachedRead for decoding.
            raw
        }

    suspend fun createReservation(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        title: String,
        startsAt: String,
        endsAt: String,
        customerName: String = "",
        customerPhone: String = "",
        employeeId: String = "",
        employeeName: String = "",
        serviceType: String = "",
        notes: String = "",
        color: String = "",
        linkedTableId: String? = null,
    ): ErpReservationInfo {
        // The id is generated once and placed in the body, so a direct send and a queued replay
        // carry the same clientOpId.
        val clientOpId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("title", title)
            put("startsAt", startsAt)
            put("endsAt", endsAt)
            // Blank optional fields are left out of the JSON instead of being sent as empty
            // strings.
            if (customerName.isNotBlank()) put("customerName", customerName)
            if (customerPhone.isNotBlank()) put("customerPhone", customerPhone)
            if (employeeId.isNotBlank()) put("employeeId", employeeId)
            if (employeeName.isNotBlank()) put("employeeName", employeeName)
            if (serviceType.isNotBlank()) put("serviceType", serviceType)
            if (notes.isNotBlank()) put("notes", notes)
            if (color.isNotBlank()) put("color", color)
            // A null or blank linkedTableId is left out the same way.
            if (!linkedTableId.isNullOrBlank()) put("linkedTableId", linkedTableId)
        }
        // If the request is queued, the caller gets offlineResult, not a server record. Its id is
        // "local-" plus the current epoch milliseconds, and its status is PENDING.
        return offlineFallbackOrEnqueue(
            method = "POST",
            urlPath = "/platform/erp/reservations",
            bodyStr = body.toString(),
            businessId = businessId,
            entityName = "Reserva (offline)",
            offlineResult = {
                ErpReservationInfo(
                    id = "local-${System.currentTimeMillis()}",
                    title = title,
                    customerName = customerName,
                    customerPhone = customerPhone,
                    startsAt = startsAt,
                    endsAt = endsAt,
                    employeeId = employeeId,
                    employeeName = employeeName,
                    serviceType = serviceType,
                    notes = notes,
                    status = "PENDING",
                    color = color,
                    linkedTableId = linkedTableId,
                )
            },
            action = {
                val response = httpClient.post("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations") {
                    bearerAuth(accessToken)
                    header("x-teldarix-erp-business-id", businessId)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                val raw = response.body<String>()
                if (response.status.value !in 200..299) {
                    throw ApiException(extractErrorMessage(raw))
                }
                decodeApiBody<ErpReservationInfo>(raw)
            },
        )
    }

    /**
     * PATCH /platform/erp/reservations/{id}
     * Modo offline: se encola una mutación PATCH con las mismas
     * `updates` que se enviarían al servidor.
     */
    suspend fun updateReservation(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        reservationId: String,
        updates: Map<String, String>,
    ): Boolean {
        // Every value is sent as a JSON string. Keys go through unchanged, and an empty map sends
        // {}.
        val body = buildJsonObject {
            updates.forEach { (key, value) -> put(key, value) }
        }
        // The queued PATCH stores the same serialized body that the direct request sends.
        return offlineFallbackOrEnqueue(
            method = "PATCH",
            urlPath = "/platform/erp/reservations/$reservationId",
            bodyStr = body.toString(),
            businessId = businessId,
            entityName = "Editar reserva (offline)",
            offlineResult = { true },
            action = {
                val response = httpClient.patch("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations/$reservationId") {
                    bearerAuth(accessToken)
                    header("x-teldarix-erp-business-id", businessId)
                    contentType(ContentType.Application.Json)
                    setBody(body)
                }
                if (response.status.value !in 200..299) {
                    throw ApiException(extractErrorMessage(response.body<String>()))
                }
                true
            },
        )
    }

    /**
     * DELETE /platform/erp/reservations/{id}
     * Modo offline: encola la operación DELETE.
     */
    suspend fun deleteReservation(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        reservationId: String,
    ): Boolean = offlineFallbackOrEnqueue(
        method = "DELETE",
        urlPath = "/platform/erp/reservations/$reservationId",
        bodyStr = "",
        businessId = businessId,
        entityName = "Eliminar reserva (offline)",
        offlineResult = { true },
        action = {
            val response = httpClient.delete("${normalizeApiBaseUrl(baseUrl)}/platform/erp/reservations/$reservationId") {
                bearerAuth(accessToken)
                header("x-teldarix-erp-business-id", businessId)
            }
            if (response.status.value !in 200..299) {
                throw ApiException(extractErrorMessage(response.body<String>()))
            }
            true
        },
    )
}
