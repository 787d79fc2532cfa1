/*
 * Shared singleton holding the latest request's method, URL, auth and response status.
 */
package cl.teldarix.erp.velnevex

object ApiErrorContext {
    var method: String = ""
    var url: String = ""
    var auth: String? = null
    var status: Int = -1

    /**
     * Leaves status unchanged; recordStatus sets it in a separate call.
     */
    fun record(method: String, url: String, auth: String?) {
        this.method = method
        this.url = url
        this.auth = auth
    }

    fun recordStatus(status: Int) {
        this.status = status
    }
}
