/*
 * Exception for API failures with a message and an optional underlying cause.
 */
package cl.teldarix.erp.velnevex

class ApiException(message: String, cause: Throwable? = null) : Exception(message, cause)
