/*
 * Records one item movement with its quantity, its costs in Long cents and the resulting stock.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves out any field.
 */
@Serializable
data class WorkdayDetailMovement(
    val id: String = "",
    val itemId: String = "",
    val itemName: String = "",
    val type: String = "",
    val quantity: Double = 0.0,
    val unitCostCents: Long = 0,
    val costCents: Long = 0,
    val costEstimated: Boolean = true,
    val resultingStock: Double = 0.0,
    val note: String = "",
    val createdAt: String? = null
)
