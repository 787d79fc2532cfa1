/*
 * Describes the running platform through a single name property.
 */
package cl.teldarix.erp.velnevex

interface Platform {
    val name: String
}
