package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * [Arrangement.Vertical] whose gap between items is read from a **reactive
 * state** ([gapState]) inside `arrange`, i.e. at layout time rather than
 * during composition.
 *
 * Items are placed one after another from the top with an equal gap between them.
 */
private class SpacingArrangement(private val gapState: State<Dp>) : Arrangement.Vertical {
    override fun Density.arrange(totalSize: Int, sizes: IntArray, outPositions: IntArray) {
        // Reading the state here, at layout time, lets gap changes re-place items without
        // recomposing.
        val gapPx = gapState.value.roundToPx()
        var position = 0
        for (i in sizes.indices) {
            outPositions[i] = position
            // Sizes [10, 20] with gap 8px give positions [0, 18]; totalSize is ignored.
            position += sizes[i] + gapPx
        }
    }

    override val spacing: Dp get() = super.spacing
}
