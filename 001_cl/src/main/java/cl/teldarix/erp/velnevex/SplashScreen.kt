/*
 * Shows the start-up splash and then hands control back through onFinished after a fixed delay. On
 * the background image, a canvas draws 24 gold particles that drift upward in a loop and sway side
 * to side. Above them, a white card with the logo and brand block fades in and slides into place.
 * One effect starts both entry animations side by side, and onFinished is timed by that same
 * effect, not by the animations ending.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.components.BrandBlock
import cl.teldarix.erp.core.ui.theme.brandColors
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource
import velnevex.composeapp.generated.resources.Res
import velnevex.composeapp.generated.resources.fondo_splash
import velnevex.composeapp.generated.resources.logo_03
import kotlin.math.PI
import kotlin.math.sin

/** Pantalla de inicio: fondo, partículas y la tarjeta de marca; llama [onFinished] al terminar. */
@Composable
internal fun SplashScreen(onFinished: () -> Unit) {
    // enter is the shared alpha for the particles and the card, starting fully transparent.
    val enter = remember { Animatable(0f) }
    // cardY is a vertical offset in dp, turned into pixels at the graphicsLayer, so the card
    // starts 40 dp away from its resting spot.
    val cardY = remember { Animatable(40f) }
    val particles = remember {
        // A fixed seed gives the same particle layout on every launch.
        val random = kotlin.random.Random(7)
        // Each particle gets x and y as fractions of the canvas in [0, 1), a radius from 2 to 6
        // dp, 1 to 3 cycles per loop and a phase offset in [0, 1).
        List(24) {
            SplashParticle(
                x = random.nextFloat(),
                y = random.nextFloat(),
                radius = 2f + random.nextFloat() * 4f,
                cycles = 1 + random.nextInt(3),
                offset = random.nextFloat(),
            )
        }
    }
    // time runs linearly from 0 to 1 every 6000 ms and restarts. time * cycles is a whole number
    // at both ends, so the particles do not jump when it wraps.
    val time by rememberInfiniteTransition().animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(6000, easing = LinearEasing), RepeatMode.Restart),
    )
    // With the Unit key this runs once for the composable. The two animations are child
    // coroutines, so the 1800 ms delay starts at the same moment they do. onFinished fires after
    // that delay whether or not they have finished.
    LaunchedEffect(Unit) {
        launch { animateSplashEnter(enter) }
        launch { animateSplashCard(cardY) }
        delay(1800)
        onFinished()
    }
    Box(Modifier.fillMaxSize().background(brandColors.sidebarBg), contentAlignment = Alignment.Center) {
        Image(
            painter = painterResource(Res.drawable.fondo_splash),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.fillMaxSize(),
        )
        // Particle positions are fractions of the size, so the pattern scales with the screen.
        Canvas(Modifier.fillMaxSize().alpha(enter.value)) {
            particles.forEach { p ->
                val phase = (p.offset + time * p.cycles) % 1f
                // The particle rises as phase grows. The second modulo fixes negative values: with
                // y 0.2 and phase 0.5, -0.3 % 1 gives -0.3, then +1 and % 1 give 0.7.
                val y = ((p.y - phase) % 1f + 1f) % 1f
                // This gives a sway of up to 2% of the width, one full sine period for each pass
                // of the phase.
                val x = p.x + 0.02f * sin(2 * PI * phase).toFloat()
                // The radius is stored in dp and multiplied by density to get canvas pixels.
                drawCircle(
                    color = brandColors.brandGold.copy(alpha = 0.55f),
                    radius = p.radius * density,
                    center = Offset(x * size.width, y * size.height),
                )
            }
        }
        // The card shares the particles' alpha and moves with cardY, so both animations act on it.
        Column(
            modifier = Modifier
                .alpha(enter.value)
                .graphicsLayer { translationY = cardY.value * density }
                .background(Color.White.copy(alpha = 0.92f), RoundedCornerShape(24.dp))
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The logo has a content description, unlike the decorative background, so screen
            // readers announce it.
            Image(
                painter = painterResource(Res.drawable.logo_03),
                contentDescription = "Logo",
                modifier = Modifier.size(72.dp),
            )
            BrandBlock()
            Text("Cargando…", color = brandColors.brandDark, fontSize = 13.sp)
        }
    }
}
