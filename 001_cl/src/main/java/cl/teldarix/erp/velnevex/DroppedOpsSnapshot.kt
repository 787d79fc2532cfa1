package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/** Estado completo serializable del log. */
@Serializable
data class DroppedOpsSnapshot(
    val total: Int = 0,
    val entries: List<DroppedOpInfo> = emptyList()
)
