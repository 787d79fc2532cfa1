/*
 * Turns drag gestures into position changes on two state holders owned by the caller. Each drag
 * event adds its x and y delta to those states, so anything reading them sees the new offset.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class FloatingCalculatorPointerHandler(private val offsetX: MutableState<Float>, private val offsetY: MutableState<Float>) : PointerInputEventHandler {
                                            override suspend fun PointerInputScope.invoke() {
                                                // Only onDrag is given, so drag start, end and
                                                // cancel do nothing extra. Consuming each change
                                                // stops other gesture handlers from also acting on
                                                // the same movement.
                                                detectDragGestures(
                                                    onDrag = { change: androidx.compose.ui.input.pointer.PointerInputChange, dragAmount ->
                                                        change.consume()
                                                        offsetX.value += dragAmount.x
                                                        offsetY.value += dragAmount.y
                                                    }
                                                )
                                            }
                                        }
