/*
 * Holds an ErpReservationInfo together with a start and end LocalDateTime.
 */
package cl.teldarix.erp.velnevex

import java.time.LocalDateTime

internal data class RsvSlot(val r: ErpReservationInfo, val start: LocalDateTime, val end: LocalDateTime)
