/*
 * Collects scale and pan triples from a flow and saves each as a pipe-joined string under the
 * given view-state key.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.flow.FlowCollector

class MapViewStateSaver(private val viewStateKey: String) : FlowCollector<Triple<Float, Float, Float>> { override suspend fun emit(value: Triple<Float, Float, Float>) { val (scale, panX, panY) = value; SessionManager.saveMapViewState(viewStateKey, "$scale|$panX|$panY") } }
