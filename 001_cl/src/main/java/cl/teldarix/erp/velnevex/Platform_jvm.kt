/*
 * On the JVM target, supplies a JVMPlatform as the Platform.
 */
package cl.teldarix.erp.velnevex

fun getPlatform(): Platform = JVMPlatform()
