/*
 * Records a cash reconciliation difference as an adjustment finance entry and reports the outcome
 * through Compose state. When invoke runs, it wraps the API call in runCatching, so a thrown error
 * turns into an error message instead of escaping the coroutine. On success it calls onSuccess.
 * The loading flag is cleared after the call whether it succeeded or failed.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal class CashReconciliationSubmit(
    private val apiBaseUrl: String,
    private val bootstrap: ErpBootstrap,
    private val businessId: String?,
    private val difference: Long,
    private val counted: Long,
    private val cashSummary: ShiftCashSummary,
    private val cardExpectedCents: Long,
    private val cardSettledCents: Long,
    private val noteState: MutableState<String>,
    private val onSuccess: () -> Unit,
    private val errorMessageState: MutableState<String?>,
    private val loadingState: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        val result =
            runCatching {
                // The amount is the absolute difference and its sign picks the entry type: a
                // difference of -500 sends 500 as EXPENSE, while 500 or 0 sends 500 or 0 as SALE.
                ErpApi.createFinanceEntry(
                    apiBaseUrl,
                    bootstrap.login.accessToken,
                    businessId.orEmpty(),
                    "AJUSTE_CAJA",
                    kotlin.math.abs(difference),
                    if (difference < 0L) "EXPENSE" else "SALE",
                    "Ajuste de caja",
                    cuadreDetailNote(
                        counted,
                        cashSummary.expectedCashCents,
                        cardExpectedCents,
                        cardSettledCents,
                        noteState.value,
                    ),
                )
            }
        // onSuccess runs before the loading flag is cleared at the end of the method.
        if (result.isSuccess) onSuccess()
        result.exceptionOrNull()?.let {
            // A failure with a null message falls back to a fixed Spanish text.
            errorMessageState.value = it.message ?: "Error al registrar cuadre"
        }
        loadingState.value = false
    }
}
