/*
 * Lets the user drag a floating panel inside its parent. Each drag delta is added to the shared
 * drag offset, clamped so the panel stays within the parent, and stored back. When a drag ends,
 * the offset is saved as "x|y" through SessionManager under the position key. Sizes and base
 * position are read from state on every event, so they take effect as soon as layout updates them.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntSize

internal class FloatingPanelDragHandler(
    private val positionKey: String,
    private val drag: MutableState<Offset>,
    private val parentSize: MutableState<IntSize>,
    private val selfSize: MutableState<IntSize>,
    private val basePos: MutableState<Offset>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                if (positionKey.isNotBlank()) {
                    val current = drag.value
                    // The saved value is the offset relative to basePos, not the absolute
                    // position; a blank key skips saving.
                    SessionManager.saveMapViewState(positionKey, "${current.x}|${current.y}")
                }
            }
        ) { change, dragAmount ->
            change.consume()
            val next = drag.value + dragAmount
            drag.value = clampFloatingPanelDrag(
                parentSize = parentSize,
                selfSize = selfSize,
                basePos = basePos,
                desired = next
            )
        }
    }
}

/**
 * Offset del panel (sumado a [basePos]) que lo deja dentro del padre; con tamaños aún sin medir
 * (0) el desplazamiento pasa tal cual.
 */
internal fun clampFloatingPanelDrag(
    parentSize: MutableState<IntSize>,
    selfSize: MutableState<IntSize>,
    basePos: MutableState<Offset>,
    desired: Offset,
): Offset {
    val parent = parentSize.value
    val self = selfSize.value
    if (parent.width == 0 || parent.height == 0) return desired
    val base = basePos.value
    // Example: parent width 300, panel width 100 and base.x 50 give maxX 200; desired.x 180 puts
    // the panel at 230, which is clamped to 200, so the returned x is 150. A panel wider than its
    // parent gets maxX 0 and is pinned to the left or top edge.
    val maxX = (parent.width - self.width).toFloat().coerceAtLeast(0f)
    val maxY = (parent.height - self.height).toFloat().coerceAtLeast(0f)
    return Offset(
        (base.x + desired.x).coerceIn(0f, maxX) - base.x,
        (base.y + desired.y).coerceIn(0f, maxY) - base.y,
    )
}
