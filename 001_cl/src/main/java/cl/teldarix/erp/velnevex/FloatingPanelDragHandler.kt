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
                    // Saved as "x|y" only when the gesture ends: offset (10, 20) becomes
                    // "10.0|20.0".
                    SessionManager.saveMapViewState(positionKey, "${current.x}|${current.y}")
                }
            }
        ) { change, dragAmount ->
            change.consume()
            val next = drag.value + dragAmount
            // Each delta is added to the previous clamped offset, not to a raw running sum.
            drag.value = clampFloatingPanelDrag(
                parentSize = parentSize,
                selfSize = selfSize,
                basePos = basePos,
                desired = next
            )
        }
    }
}
