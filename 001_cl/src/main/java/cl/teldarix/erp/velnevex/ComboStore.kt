package cl.teldarix.erp.velnevex

import androidx.compose.runtime.mutableStateListOf

/** Combos cargados del servidor (bootstrap o tras cada cambio). */
object ComboStore {
    private val combos = mutableStateListOf<ComboSummary>()
    val all get() = combos.toList()

    fun syncFromApi(list: List<ComboSummary>) {
        combos.clear()
        combos.addAll(list)
    }
}
