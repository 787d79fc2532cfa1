/*
 * Holds serializable order counts; any field missing from the input decodes as zero.
 */
package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

@Serializable
data class OrdersSummaryBlock(
    val total: Int = 0,
    val pending: Int = 0,
    val paid: Int = 0,
    val fulfilled: Int = 0,
)
