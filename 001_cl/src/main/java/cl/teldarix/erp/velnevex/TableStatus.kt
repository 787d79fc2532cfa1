/*
 * Maps each table status to a Spanish display label plus default background and accent colour
 * values.
 */
package cl.teldarix.erp.velnevex

/** Estado logico de una mesa. */
enum class TableStatus {
    AVAILABLE,
    RESERVED,
    BILLED,
    SOON,
    OCCUPIED;

    /**
     * Exhaustive when: a new constant without a label will not compile.
     */
    val label: String
        get() = when (this) {
            AVAILABLE -> "Disponible"
            RESERVED -> "Reservada"
            BILLED -> "Cobrada"
            SOON -> "Pronto libre"
            OCCUPIED -> "Ocupada"
        }

    /**
     * Background and accent getters need matching branches for any new status too.
     */
    val defaultBg: Long
        get() = when (this) {
            AVAILABLE -> 0xFFEAF4FFL
            RESERVED -> 0xFFFFF1E8L
            BILLED -> 0xFFEAF3DEL
            SOON -> 0xFFFAEEDAL
            OCCUPIED -> 0xFFFFE4E4L
        }

    val defaultAccent: Long
        get() = when (this) {
            AVAILABLE -> 0xFF378ADDL
            RESERVED -> 0xFFD85A30L
            BILLED -> 0xFF3B6D11L
            SOON -> 0xFFBA7517L
            OCCUPIED -> 0xFFC62828L
        }
}
