/*
 * Reports the platform name as "Java" followed by the running JVM's java.version property.
 */
package cl.teldarix.erp.velnevex

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
