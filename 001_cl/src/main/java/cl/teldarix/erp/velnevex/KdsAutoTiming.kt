package cl.teldarix.erp.velnevex

import kotlinx.serialization.Serializable

/**
 * Configuración de automatización de timing del KDS.
 */
@Serializable
data class KdsAutoTiming(
    val autoPendingToPreparing: Boolean = false,
    val pendingMinutes: Int = 10,
    val autoPreparingToReady: Boolean = false,
    val preparingMinutes: Int = 15,
    val autoReadyToFulfilled: Boolean = false,
    val readyMinutes: Int = 10,
)
