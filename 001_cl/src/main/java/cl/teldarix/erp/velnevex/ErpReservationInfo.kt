/*
 * Carries one reservation with its customer, employee, times and line items as a plain
 * serializable value; the times stay strings and are not parsed here.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding data that omits a field yields an empty string, null,
 * false, no items, or status PENDING.
 */
@Serializable
data class ErpReservationInfo(
    val id: String = "",
    val linkedBusinessId: String? = null,
    val customerId: String? = null,
    val title: String = "",
    val customerName: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",
    val startsAt: String = "",
    val endsAt: String = "",
    val allDay: Boolean = false,
    val employeeId: String = "",
    val employeeName: String = "",
    val serviceType: String = "",
    val notes: String = "",
    val status: String = "PENDING",
    val color: String = "",
    val linkedTableId: String? = null,
    val items: List<ErpReservationItemInfo> = emptyList(),
    val createdAt: String? = null,
    val updatedAt: String? = null,
)
