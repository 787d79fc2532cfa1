package cl.teldarix.erp.velnevex

/**
 * Tipos de área de un local (salón/zona/sub-zona de una planta), cada uno con su
 * etiqueta visible. Un valor desconocido se resuelve como [CUSTOM].
 */
enum class ZoneAreaKind(val label: String) {
    TERRACE("Terraza"),
    VIP("VIP"),
    WC("WC"),
    BAR("Barra"),
    KITCHEN("Cocina"),
    ENTRANCE("Entrada"),
    CUSTOM("Zona");

    companion object {
        /**
         * Compares against the constant name ignoring case, not the label: "terrace" gives
         * TERRACE, while "Terraza" or "" gives CUSTOM.
         */
        fun of(value: String) = values().firstOrNull { it.name.equals(value, true) } ?: CUSTOM
    }
}
