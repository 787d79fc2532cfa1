package cl.teldarix.erp.velnevex

import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Requests that create, update and delete combos. Each builds its JSON body
 * and goes through the offline fallback / queue.
 */
class ErpApi {
    suspend fun createCombo(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        name: String,
        description: String,
        kind: String,
        priceCents: Long,
        items: List<Map<String, Any?>>,
        isActive: Boolean = true,
    ): ComboSummary {
        // The id is generated once and written into the body, so the immediate attempt and any
        // queued copy carry the same clientOpId.
        val clientOpId = newClientOpId()
        val body = buildJsonObject {
            put("clientOpId", clientOpId)
            put("name", name)
            put("description", description)
            put("kind", kind)
            put("priceCents", priceCents)
            put("isActive", isActive)
            put(
                "items",
                buildJsonArray {
                    items.forEach { item ->
                        add(
                            buildJsonObject {
                                put("source", item["source"] as? String ?: "prepared")
                                put("refId", item["refId"] as? String ?: "")
                                put("name", item["name"] as? String ?: "")
                                // Any Number is accepted, so an Int 2 becomes 2.0. A missing or
                                // non-numeric quantity defaults to 1.0, not 0.
                                put("quantity", (item["quantity"] as? Number)?.toDouble() ?: 1.0)
                                put("unitLabel", item["unitLabel"] as? String ?: "unidad")
                                // toLong truncates, so a Double 1990.7 is sent as 1990 cents. A
                                // missing price becomes 0.
                                put("unitPriceCents", (item["unitPriceCents"] as? Number)?.toLong() ?: 0L)
                            },
                        )
                    }
                },
            )
        }
        return offlineFallbackOrEnqueue(
            method = "POST",
            path = "/platform/erp/combos",
            body = body.toString(),
            businessId = businessId,
            queueLabel = "Combo (offline)",
            queued = {
                val itemsLocal = items.map {
                    // These defaults repeat the ones used for the JSON body, so the local summary
                    // matches what is sent. If one set changes, the other must change too.
                    ComboItemSummary(
                        source = it["source"] as? String ?: "prepared",
                        refId = it["refId"] as? String ?: "",
                        name = it["name"] as? String ?: "",
                        quantity = (it["quantity"] as? Number)?.toDouble() ?: 1.0,
                        unitLabel = it["unitLabel"] as? String ?: "unidad",
                        unitPriceCents = (it["unitPriceCents"] as? Number)?.toLong() ?: 0L,
                    )
                }
                ComboSummary(
                    id = "local-${System.currentTimeMillis()}",
                    name = name, description = description, kind = kind,
                    priceCents = priceCents, items = itemsLocal, isActive = isActive,
                )
            },
        ) {
            createComboRemote(baseUrl, accessToken, businessId, body)
        }
    }

    suspend fun updateCombo(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        comboId: String,
        name: String,
        description: String,
        kind: String,
        priceCents: Long,
        items: List<Map<String, Any?>>,
        isActive: Boolean = true,
    ): ComboSummary {
        // Unlike createCombo, this body has no clientOpId. The combo is addressed by comboId in
        // the path.
        val body = buildJsonObject {
            put("name", name)
            put("description", description)
            put("kind", kind)
            put("priceCents", priceCents)
            put("isActive", isActive)
            put(
                "items",
                buildJsonArray {
                    items.forEach { item ->
                        add(
                            buildJsonObject {
                                put("source", item["source"] as? String ?: "prepared")
                                put("refId", item["refId"] as? String ?: "")
                                put("name", item["name"] as? String ?: "")
                                put("quantity", (item["quantity"] as? Number)?.toDouble() ?: 1.0)
                                put("unitLabel", item["unitLabel"] as? String ?: "unidad")
                                put("unitPriceCents", (item["unitPriceCents"] as? Number)?.toLong() ?: 0L)
                            },
                        )
                    }
                },
            )
        }
        // The queued summary keeps the caller's comboId, so a pending edit still refers to the
        // same combo.
        return offlineFallbackOrEnqueue(
            method = "PATCH",
            path = "/platform/erp/combos/$comboId",
            body = body.toString(),
            businessId = businessId,
            queueLabel = "Editar combo (offline)",
            queued = {
                val itemsLocal = items.map {
                    // These defaults must stay in step with the body fields above.
                    ComboItemSummary(
                        source = it["source"] as? String ?: "prepared",
                        refId = it["refId"] as? String ?: "",
                        name = it["name"] as? String ?: "",
                        quantity = (it["quantity"] as? Number)?.toDouble() ?: 1.0,
                        unitLabel = it["unitLabel"] as? String ?: "unidad",
                        unitPriceCents = (it["unitPriceCents"] as? Number)?.toLong() ?: 0L,
                    )
                }
                ComboSummary(comboId, name, description, kind, priceCents, itemsLocal, isActive)
            },
        ) {
            updateComboRemote(baseUrl, comboId, accessToken, businessId, body)
        }
    }

    /**
     * DELETE sends an empty body. The queued branch yields Unit, so callers get nothing back
     * whether it is sent or queued.
     */
    suspend fun deleteCombo(
        baseUrl: String,
        accessToken: String,
        businessId: String,
        comboId: String,
    ): Unit = offlineFallbackOrEnqueue(
        method = "DELETE",
        path = "/platform/erp/combos/$comboId",
        body = "",
        businessId = businessId,
        queueLabel = "Eliminar combo (offline)",
        queued = { },
    ) {
        deleteComboRemote(baseUrl, comboId, accessToken, businessId)
    }
}
