package cl.teldarix.erp.velnevex

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Container con "jalar para recargar":
 *  - Al tirar hacia abajo, mueve el contenido (efecto elástico) y muestra
 *    un indicador que rota mientras se acerca el umbral.
 *  - Al soltar por encima del umbral, dispara [onRefresh] y muestra un
 *    spinner durante un breve intervalo.
 *  - Funciona sobre contenido scrollable (LazyColumn, Column, etc.)
 *    aprovechando el delta que el contenido no consumió.
 */
@Composable
fun PullToRefreshContainer(
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit
) {
    val threshold = 120f
    var pullOffset by remember { mutableFloatStateOf(0f) }
    var isRefreshing by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // While refreshing, content settles at 60 whatever the pull was. Otherwise it follows
    // pullOffset.
    val animatedOffset by animateFloatAsState(
        targetValue = if (isRefreshing) 60f else pullOffset,
        label = "pull"
    )
    // This maps the offset to 0..1. At 60 the icon is turned 180° and drawn at half alpha.
    val progress = (pullOffset / threshold).coerceIn(0f, 1f)

    // Conecta el gesto de "jalar en el tope de la lista" con el desplazamiento
    // elástico. Cuando la lista ya no puede scrollear más hacia arriba, el
    // delta positivo restante lo consume este connection, permitiendo
    // separar el contenido.
    val nestedScrollConnection = remember {
        object : NestedScrollConnection {
            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                // While refreshing, nothing is consumed and the offset stays frozen.
                if (isRefreshing) return Offset.Zero
                val dy = available.y
                // Si el usuario está empujando hacia arriba y hay offset activo,
                // lo consumimos para reducirlo en vez de scrollear la lista.
                return if (dy < 0 && pullOffset > 0f) {
                    // The consumed amount is clamped so the offset never goes below zero. With an
                    // offset of 30 and dy of -50, 30 is taken and the remaining -20 still scrolls
                    // the list.
                    val consumed = dy.coerceAtLeast(-pullOffset)
                    pullOffset = (pullOffset + consumed).coerceAtLeast(0f)
                    Offset(0f, consumed)
                } else Offset.Zero
            }

            override fun onPostScroll(
                consumed: Offset,
                available: Offset,
                source: NestedScrollSource
            ): Offset {
                if (isRefreshing) return Offset.Zero
                val dy = available.y
                // El contenido ya no pudo consumir el drag hacia abajo: lo
                // aprovechamos para arrastrar el offset elástico.
                return if (dy > 0) {
                    // Unconsumed downward drag is halved for the elastic feel and capped at 1.5 ×
                    // threshold (180). For example, 40 px of leftover drag adds 20, so reaching
                    // 120 takes 240 px. The whole dy is reported as consumed, so no parent gets
                    // it.
                    pullOffset = (pullOffset + dy * 0.5f).coerceIn(0f, threshold * 1.5f)
                    Offset(0f, dy)
                } else Offset.Zero
            }

            override suspend fun onPostFling(consumed: Velocity, available: Velocity): Velocity {
                // Release at or past the threshold starts a refresh. isRefreshing is set before
                // launching, so later releases skip this branch until the refresh ends.
                if (pullOffset >= threshold && !isRefreshing) {
                    isRefreshing = true
                    scope.launch {
                        onRefresh()
                        // onRefresh runs synchronously and the spinner stays 600 ms after it
                        // returns. Only then is the offset reset.
                        delay(600)
                        isRefreshing = false
                        pullOffset = 0f
                    }
                } else if (!isRefreshing) {
                    pullOffset = 0f
                }
                return super.onPostFling(consumed, available)
            }
        }
    }

    Box(
        modifier
            .fillMaxSize()
            .nestedScroll(nestedScrollConnection)
    ) {
        // Indicador (aparece arriba cuando hay offset activo)
        if (pullOffset > 0f || isRefreshing) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(animatedOffset.dp)
                    .align(Alignment.TopCenter),
                contentAlignment = Alignment.Center
            ) {
                if (isRefreshing) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = Color(0xFF285945),
                        strokeWidth = 2.5.dp
                    )
                } else {
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = null,
                        modifier = Modifier
                            .size(22.dp)
                            .graphicsLayer { rotationZ = progress * 360f },
                        tint = Color(0xFF285945).copy(alpha = progress)
                    )
                }
            }
        }

        // Contenido desplazado según el offset; al terminar un drag vertical
        // se dispara la recarga si se superó el umbral.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { translationY = animatedOffset }
                .pointerInput(isRefreshing) {
                    // pointerInput is keyed on isRefreshing, so this block restarts when the flag
                    // changes. While refreshing, no drag end is watched.
                    if (!isRefreshing) {
                        // The drag callback is empty because pullOffset is only changed through
                        // nested scroll. This detector only reacts to the drag ending or being
                        // cancelled.
                        detectVerticalDragGestures(
                            onDragEnd = {
                                if (pullOffset >= threshold) {
                                    isRefreshing = true
                                    scope.launch {
                                        onRefresh()
                                        delay(600)
                                        isRefreshing = false
                                        pullOffset = 0f
                                    }
                                } else pullOffset = 0f
                            },
                            onDragCancel = { pullOffset = 0f }
                        ) { _, _ -> }
                    }
                }
        ) {
            content()
        }
    }
}
