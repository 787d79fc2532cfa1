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
    selectedBusinessIdDelegate: MutableState<String?>,
    selectedSalespersonIdDelegate: MutableState<String?>,
    gerenciaStepDelegate: MutableState<Int>,
    gerenciaModeDelegate: MutableState<Boolean>,
) {
    // Keyed on all four values, so any change restarts the effect and saves the current
    // combination. A recomposition with unchanged values saves nothing.
    LaunchedEffect(
        selectedBusinessIdDelegate.value,
        selectedSalespersonIdDelegate.value,
        gerenciaStepDelegate.value,
        gerenciaModeDelegate.value,
    ) {
        // Also runs on first composition, so the initial state is saved before any navigation.
        SessionManager.saveNavigationState(
            businessId = selectedBusinessIdDelegate.value,
            salespersonId = selectedSalespersonIdDelegate.value,
            gerenciaStep = gerenciaStepDelegate.value,
            gerenciaMode = gerenciaModeDelegate.value,
        )
    }
}
