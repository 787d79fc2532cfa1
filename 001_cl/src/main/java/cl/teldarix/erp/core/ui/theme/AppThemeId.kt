/*
 * Enumerates the five selectable themes, each with a display label and a short description.
 * paletteFor maps every entry to its colours.
 */
package cl.teldarix.erp.core.ui.theme

/** Ids y etiquetas de los 5 temas disponibles. */
enum class AppThemeId(val label: String, val description: String) {
    DEFAULT("Clásico", "Tema por defecto — crema y naranja"),
    DARK("Dark", "Fondo oscuro, ideal para poca luz"),
    SKY("Sky", "Celestes y blancos, tono fresco"),
    NATURAL("Natural", "Verdes de pasto y naturaleza"),
    SILVER("Silver", "Grises y blancos, estilo neutro"),
}
