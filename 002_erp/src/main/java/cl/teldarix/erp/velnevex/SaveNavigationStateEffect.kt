/*
 * Saves the selected business, salesperson and management step and mode through SessionManager
 * whenever any of them changes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * Persiste en cada cambio de navegación el negocio + vendedor seleccionados
 * y el modo/paso de gerencia.
 */
@Composable
internal fun saveNavigationStateEffect(
    selectedBusinessIdState: MutableState<String?>,
    selectedSalespersonIdState: MutableState<String?>,
    gerenciaStepState: MutableState<Int>,
    gerenciaModeState: MutableState<Boolean>,
) {
    // Runs once on first composition and again each time any of these four keys changes, so the
    // starting values are saved too.
    LaunchedEffect(
        selectedBusinessIdState.value,
        selectedSalespersonIdState.value,
        gerenciaStepState.value,
        gerenciaModeState.value,
    ) {
        // Null business or salesperson ids are passed as they are.
        SessionManager.saveNavigationState(
            businessId = selectedBusinessIdState.value,
            salespersonId = selectedSalespersonIdState.value,
            gerenciaStep = gerenciaStepState.value,
            gerenciaMode = gerenciaModeState.value,
        )
    }
}
