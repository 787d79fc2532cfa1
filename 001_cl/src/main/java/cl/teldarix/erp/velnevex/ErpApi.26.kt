package cl.teldarix.erp.velnevex

import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

object ErpApi {
    /**
     * Sends the whole floor map as one JSON document and returns the config the server answers
     * with, or the fallback value given below.
     */
    suspend fun saveFloorConfig(baseUrl: String, accessToken: String, businessId: String, floorConfig: FloorConfig): FloorConfig {
        val body = buildJsonObject {
            put("linkedBusinessId", businessId)
            // Uses the legacy walls list only when wallSegments is empty. A map holding both sends
            // wallSegments alone, and one with neither sends an empty array.
            putJsonArray("wallSegments") {
                (floorConfig.wallSegments.ifEmpty { floorConfig.walls }).forEach { w ->
                    add(buildJsonObject {
                        put("id", w.id)
                        put("x1", w.x1)
                        put("y1", w.y1)
                        put("x2", w.x2)
                        put("y2", w.y2)
                        put("thickness", w.thickness)
                        put("material", w.material)
                        put("zone", w.zone)
                    })
                }
            }
            putJsonArray("stairSegments") {
                floorConfig.stairSegments.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id)
                        put("x1", s.x1)
                        put("y1", s.y1)
                        put("x2", s.x2)
                        put("y2", s.y2)
                        put("zone", s.zone)
                    })
                }
            }
            putJsonArray("doorSegments") {
                floorConfig.doorSegments.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id)
                        put("x1", s.x1)
                        put("y1", s.y1)
                        put("x2", s.x2)
                        put("y2", s.y2)
                        put("style", s.style)
                        put("swing", s.swing)
                        put("zone", s.zone)
                    })
                }
            }
            putJsonArray("receptionSegments") {
                floorConfig.receptionSegments.forEach { s ->
                    add(buildJsonObject {
                        put("id", s.id)
                        put("x1", s.x1)
                        put("y1", s.y1)
                        put("x2", s.x2)
                        put("y2", s.y2)
                        put("style", s.style)
                        put("zone", s.zone)
                    })
                }
            }
            putJsonArray("statusOverrides") {
                floorConfig.statusOverrides.forEach { o ->
                    add(buildJsonObject {
                        put("tableId", o.tableId)
                        put("customStatus", o.customStatus)
                        // A null label or color goes out as an empty string, so both keys are
                        // present on every override.
                        put("label", o.label.orEmpty())
                        put("color", o.color.orEmpty())
                    })
                }
            }
            putJsonArray("zones") {
                // Zones are written as bare JSON values, not objects.
                floorConfig.zones.forEach { add(JsonPrimitive(it)) }
            }
            putJsonArray("zoneAreas") {
                floorConfig.zoneAreas.forEach { z ->
                    add(buildJsonObject {
                        put("id", z.id)
                        put("name", z.name)
                        put("kind", z.kind)
                        put("x", z.x)
                        put("y", z.y)
                        put("width", z.width)
                        put("height", z.height)
                        put("rotation", z.rotation)
                    })
                }
            }
            putJsonArray("decorItems") {
                floorConfig.decorItems.forEach { d ->
                    add(buildJsonObject {
                        put("id", d.id)
                        put("type", d.type)
                        put("x", d.x)
                        put("y", d.y)
                        put("width", d.width)
                        put("height", d.height)
                        put("rotation", d.rotation)
                        put("label", d.label)
                    })
                }
            }
        }
        // The body is built once before this call, so the queued text and the live request body
        // are the same JSON. The { floorConfig } lambda hands back the caller's own input as the
        // result rather than anything read from the server.
        return offlineFallbackOrEnqueue("POST", "/platform/erp/tables/floor-config", body.toString(), businessId, "Mapa del salón (offline)", { floorConfig }) {
            // businessId goes both into the URL and into linkedBusinessId in the body.
            httpClient.post(businessUrl(baseUrl, businessId, "tables/floor-config")) {
                header(HttpHeaders.Authorization, "Bearer $accessToken")
                contentType(ContentType.Application.Json)
                setBody(body)
            }.body()
        }
    }
}
