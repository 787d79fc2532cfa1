/*
 * Moves a card's vertical offset: a spring settles it at 0, then it swings between -4 and 4 with
 * eased tweens.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween

/** Entrada de tarjeta + oscilación vertical suave. */
internal suspend fun animateSplashCard(cardY: Animatable<Float, AnimationVector1D>) {
    cardY.animateTo(
        targetValue = 0f,
        animationSpec = spring(dampingRatio = 0.68f, stiffness = 150f),
    )
    // The first swing goes to -4 over 1800 ms, the next to 4 over 2000 ms, and so on.
    var toggle = false
    // Loops until the calling coroutine is cancelled, so this call never returns normally.
    while (true) {
        if (toggle) {
            cardY.animateTo(
                targetValue = 4f,
                animationSpec = tween(2000, easing = FastOutSlowInEasing),
            )
        } else {
            cardY.animateTo(
                targetValue = -4f,
                animationSpec = tween(1800, easing = FastOutSlowInEasing),
            )
        }
        toggle = !toggle
    }
}
