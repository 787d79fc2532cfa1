/*
 * Reports SumUp card payments as unavailable: the status checks all return false, logout does
 * nothing, and each action calls its callback at once, before returning, with a failure flag and
 * the same fixed Spanish message.
 */
package cl.teldarix.erp.velnevex

object SumUpPos {
    fun isSupported(): Boolean = false

    fun isLoggedIn(): Boolean = false

    fun isReaderConnected(): Boolean = false

    fun startLogin(affiliateKey: String, onResult: (Boolean, String) -> Unit) {
        onResult(false, "SumUp solo está disponible en la app Android.")
    }

    fun openReaderPage(onResult: (Boolean, String) -> Unit) {
        onResult(false, "SumUp solo está disponible en la app Android.")
    }

    fun logout() {}

    fun checkout(
        amountCents: Long,
        title: String,
        foreignTransactionId: String,
        onResult: (SumUpCheckoutResult) -> Unit
    ) {
        // The result passes the caller's foreignTransactionId back unchanged, ignores amountCents
        // and title, and fills the other fields with fixed values.
        onResult(
            SumUpCheckoutResult(
                false,
                -1,
                "",
                "SumUp solo está disponible en la app Android.",
                foreignTransactionId
            )
        )
    }
}
