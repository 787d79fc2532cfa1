package cl.teldarix.erp.velnevex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.math.abs
import kotlin.math.round

/**
 * Gestor de arrastre de elementos del diseño.
 * - Snap-to-grid opcional según el paso de snap.
 * - Auto-alineamiento a ejes centrales (Center lines).
 * - Clamping de coordenadas (no sale del área de la etiqueta).
 */
internal class StickerDragHandler(
    private val el: StickerElement,
    private var selectedIdState: MutableState<Int?>,
    private val undoStack: SnapshotStateList<List<ElementSnapshot>>,
    private val elements: SnapshotStateList<StickerElement>,
    private val activeGuidesState: MutableState<GuideLines?>,
    private val scale: Float,
    private val snapStepMm: Float,
    private val snapEnabledState: MutableState<Boolean>,
    private val labelWidthMmState: MutableState<Int>,
    private val labelHeightMmState: MutableState<Int>
) : PointerInputEventHandler {
    private var dragX = 0f
    private var dragY = 0f

    override suspend fun PointerInputScope.invoke() {
        // An undo snapshot is pushed once per drag at its start, so a whole drag undoes in one
        // step.
        detectDragGestures(
            onDragStart = { offset: Offset ->
                selectedIdState.value = el.id
                pushUndoSnapshot(undoStack, elements)
                dragX = el.x
                dragY = el.y
            },
            onDragEnd = {
                activeGuidesState.value = null
            },
            onDragCancel = {
                activeGuidesState.value = null
            }
        ) { change: PointerInputChange, dragAmount: Offset ->
            change.consume()

            // Pointer deltas are in pixels; dividing by scale gives millimetres. They add onto the
            // position the pointer has reached since the drag began, before snapping and guides, so
            // slow moves add up and leave a centre line.
            dragX += dragAmount.x / scale
            dragY += dragAmount.y / scale
            var newX = dragX
            var newY = dragY

            // Snap-to-grid
            if (snapEnabledState.value) {
                // Rounds to the nearest step, e.g. step 0.5: 3.3 / 0.5 = 6.6, which rounds to 7,
                // giving 3.5.
                newX = round(newX / snapStepMm) * snapStepMm
                newY = round(newY / snapStepMm) * snapStepMm
            }

            // Clamp coordinates to keep the element inside the label area
            val areaW = labelWidthMmState.value.toFloat()
            val areaH = labelHeightMmState.value.toFloat()
            // The upper bound floors at 0, so an element larger than the label pins to the origin.
            newX = newX.coerceIn(0f, (areaW - el.width).coerceAtLeast(0f))
            newY = newY.coerceIn(0f, (areaH - el.height).coerceAtLeast(0f))

            // Auto-alineamiento a los centros del sticker con umbral tight
            val threshold = 1.2f
            // Centring the element's left/top edge here centres the element itself on the label.
            val centerX = (areaW - el.width) / 2f
            val centerY = (areaH - el.height) / 2f

            var alignVertical = false
            var alignHorizontal = false

            // An X match sets the vertical guide; a Y match sets the horizontal one.
            if (abs(newX - centerX) < threshold) {
                newX = centerX
                alignVertical = true
            }
            if (abs(newY - centerY) < threshold) {
                newY = centerY
                alignHorizontal = true
            }

            activeGuidesState.value = if (alignVertical || alignHorizontal) {
                GuideLines(alignVertical, alignHorizontal)
            } else {
                null
            }

            el.x = newX
            el.y = newY
        }
    }
}
