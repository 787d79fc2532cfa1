/*
 * Runs the splash screen's entry animation, tweening the value to 1 over 1100 ms with
 * fast-out-slow-in easing and suspending until it ends.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Entrada de pantalla: anima [enter] hasta 1. */
suspend fun animateSplashEnter(enter: Animatable<Float, AnimationVector1D>) {
    enter.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 1100, easing = FastOutSlowInEasing),
    )
}
