/*
 * Shares one background coroutine scope on Dispatchers.Default, whose SupervisorJob keeps one
 * failing child from cancelling its siblings.
 */
package cl.teldarix.erp.velnevex

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

object ErpIo {
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
}
