/*
 * Passes the bootstrap's SII environment, when present, to EmissionSettings.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal fun syncSiiEnvironment(bootstrap: MutableState<ErpBootstrap?>) {
  val env = bootstrap.value?.overview?.siiEnvironment
  env?.let { EmissionSettings.syncFromBusiness(it) }
}
