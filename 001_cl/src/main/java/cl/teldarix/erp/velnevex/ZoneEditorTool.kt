package cl.teldarix.erp.velnevex

/**
 * Herramientas del editor de zonas.
 */
enum class ZoneEditorTool { SELECT, WALL, STAIRS, ZONE, DECOR, ERASER }
