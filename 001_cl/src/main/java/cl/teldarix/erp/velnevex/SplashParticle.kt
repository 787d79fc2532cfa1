/*
 * Immutable holder of position, radius, integer cycle count and offset values, with no behavior.
 */
package cl.teldarix.erp.velnevex

internal class SplashParticle(
    val x: Float,
    val y: Float,
    val radius: Float,
    val cycles: Int,
    val offset: Float,
)
