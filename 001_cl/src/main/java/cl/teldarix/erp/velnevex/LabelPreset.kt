package cl.teldarix.erp.velnevex

/** Tamaño de etiqueta predefinido. (ancho, alto, etiqueta) */
internal data class LabelPreset(val w: Int, val h: Int, val label: String)
