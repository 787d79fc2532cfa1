/*
 * Turns pointer input on a table card into either taps or grid-snapped drags. Outside edit mode
 * only taps are detected and forwarded to onClick. In edit mode each gesture follows the first
 * pressed pointer until it lifts or vanishes, summing its path length. Once that sum passes 1.5
 * times touchSlop, the gesture becomes a drag that writes live positions into rawX/rawY and sets
 * dragging. On release a drag snaps into offsetX/offsetY and reports a point through onMoved,
 * while a gesture that never crossed the threshold counts as a click.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Pointer-input handler for a table card.
 *
 * Normal mode (editMode=false): tap → onClick().
 *
 * Edit mode (editMode=true), handled gesture after gesture:
 * - total movement up to touchSlop * 1.5 : a tap → onClick().
 * - movement beyond that : full drag with rawX/rawY mutations, snapped to the grid
 *   on release, onMoved fired once on release.
 */
class DraggableTableCardInput(
    private val editMode: Boolean,
    private val onClick: () -> Unit,
    private val density: Density,
    private val touchSlop: Float,
    /** Called once when a drag starts. */
    private val onDragSelect: (() -> Unit)?,
    private val minOffsetX: Float,
    private val minOffsetY: Float,
    private val snapPx: Float,
    private val onMoved: (cxDp: Float, cyDp: Float) -> Unit,
    private val bodyCenterX: Float,
    private val cellWidth: Float,
    private val bodyCenterY: Float,
    private val cellHeight: Float,
    private val offsetX: MutableState<Float>,
    private val rawX: MutableFloatState,
    private val offsetY: MutableState<Float>,
    private val rawY: MutableFloatState,
    private val dragging: MutableState<Boolean>,
) : PointerInputEventHandler {

    override suspend fun PointerInputScope.invoke() {
        if (!editMode) {
            detectTapGestures(onTap = { onClick() })
            return
        }

        while (true) {
            awaitPointerEventScope {
                // Events without a pressed pointer are skipped until a press arrives, and only the
                // first pressed change is tracked.
                var down = awaitPointerEvent(PointerEventPass.Main).changes.firstOrNull { it.pressed }
                while (down == null) {
                    down = awaitPointerEvent(PointerEventPass.Main).changes.firstOrNull { it.pressed }
                }
                down.consume()

                var totalMovePx = 0f
                var dragStarted = false
                // Seeds the live position from the committed offset so each gesture starts from
                // where the card last settled, not from an earlier unsnapped value.
                rawX.floatValue = offsetX.value
                rawY.floatValue = offsetY.value

                // Pixels become dp by dividing by the density factor, e.g. 90 px at density 3
                // gives 30.
                val startFingerXDp = down.position.x / this@DraggableTableCardInput.density.density
                val startFingerYDp = down.position.y / this@DraggableTableCardInput.density.density

                while (true) {
                    val e = awaitPointerEvent(PointerEventPass.Main)
                    // Only the pointer that began the gesture is followed, and its lift or its
                    // absence from the event ends the gesture.
                    val change = e.changes.firstOrNull { it.id == down.id }
                    if (change == null || !change.pressed) {
                        change?.consume()
                        break
                    }
                    change.consume()

                    val dx = change.position.x - change.previousPosition.x
                    val dy = change.position.y - change.previousPosition.y
                    // Path length, not net displacement, is summed, so moves of (3,4) then (-3,-4)
                    // add 5 + 5 = 10 px though the finger ends where it began.
                    totalMovePx += sqrt(dx * dx + dy * dy)

                    val threshold = touchSlop * 1.5f
                    // dragStarted flips once per gesture, so dragging and onDragSelect fire at
                    // most once.
                    if (!dragStarted && totalMovePx > threshold) {
                        dragStarted = true
                        dragging.value = true
                        onDragSelect?.invoke()
                    }

                    if (dragStarted) {
                        // Each event adds the finger's current dp offset from its start to rawX,
                        // e.g. rawX 10 with the finger at 40 dp after starting at 30 dp gives 20
                        // before clamping.
                        val currentFingerXDp = rawX.floatValue + change.position.x / this@DraggableTableCardInput.density.density
                        val currentFingerYDp = rawY.floatValue + change.position.y / this@DraggableTableCardInput.density.density
                        rawX.floatValue = (currentFingerXDp - startFingerXDp).coerceAtLeast(minOffsetX)
                        rawY.floatValue = (currentFingerYDp - startFingerYDp).coerceAtLeast(minOffsetY)
                    } }

                if (dragStarted) {
                    // Snapping can round below the minimum, hence the second clamp, e.g. raw 23
                    // with step 10 snaps to 20 and a minimum of 21 lifts it to 21.
                    offsetX.value = snapToGrid(rawX.floatValue, snapPx).coerceAtLeast(minOffsetX)
                    offsetY.value = snapToGrid(rawY.floatValue, snapPx).coerceAtLeast(minOffsetY)
                    dragging.value = false
                    // Reports the offset shifted by bodyCenter minus half a cell, e.g. 40 + 60 -
                    // 100 / 2 = 50.
                    onMoved(
                        offsetX.value + bodyCenterX - cellWidth / 2,
                        offsetY.value + bodyCenterY - cellHeight / 2,
                    )
                } else {
                    // Reached when movement stayed within the threshold, including when the
                    // tracked pointer vanished instead of lifting.
                    onClick()
                }
            }
        }
    }
}

/** Lleva [value] al múltiplo de [step] más cercano; un paso de 0 o menos deja el valor tal cual. */
internal fun snapToGrid(value: Float, step: Float): Float =
    if (step <= 0f) value else (value / step).roundToInt() * step
