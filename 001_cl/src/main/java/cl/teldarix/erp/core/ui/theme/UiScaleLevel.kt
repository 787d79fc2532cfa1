package cl.teldarix.erp.core.ui.theme

/** S/M/L/XL para dimensiones de texto e iconos. */
enum class UiScaleLevel(val label: String, val factor: Float) {
    /**
     * Saved by constant name, so renaming one resets stored choices to NORMAL.
     */
    SMALL("Chico", 0.90f),
    NORMAL("Normal", 1.00f),
    LARGE("Grande", 1.15f),
    XLARGE("Extra grande", 1.30f),
}
