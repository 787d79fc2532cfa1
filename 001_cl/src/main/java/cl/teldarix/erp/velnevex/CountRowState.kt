package cl.teldarix.erp.velnevex

/** Estado de conteo de una fila. */
internal data class CountRowState(
    val countedStock: Double,   // unidades sueltas (singles)
    val countedPacks: Int = 0,  // cantidad de paquetes
    val countedCases: Int = 0,  // cantidad de cajas
    val note: String,
) {
    /** Total units implied by singles + packs (packs × unitsPerPack). */
    fun totalUnits(unitsPerPack: Int): Double = countedStock + countedPacks * unitsPerPack
}
