/*
 * Books a cash-count difference as one finance entry in category AJUSTE_CAJA. The entry's note
 * comes from cuadreDetailNote, using the counted cash, the expected cash and the card figures.
 * Success runs onSuccess and failure stores the error message. loading is cleared after either
 * outcome.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun submitCashReconciliation(
    apiBaseUrl: String,
    bootstrap: ErpBootstrap,
    businessId: String?,
    difference: Long,
    counted: Long,
    cashSummary: ShiftCashSummary,
    cardExpectedCents: Long,
    cardSettledCents: Long,
    noteState: MutableState<String>,
    onSuccess: () -> Unit,
    errorMessage: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    runCatching {
        // The amount is always sent unsigned, so the sign lives only in type. For example, a
        // difference of -1500 sends 1500 as EXPENSE, and a difference of 0 sends 0 as SALE.
        ErpApi.createFinanceEntry(
            baseUrl = apiBaseUrl,
            accessToken = bootstrap.login.accessToken,
            businessId = businessId.orEmpty(),
            category = "AJUSTE_CAJA",
            amountCents = kotlin.math.abs(difference),
            // A shortfall is booked as an expense, a surplus as a sale.
            type = if (difference < 0) "EXPENSE" else "SALE",
            title = "Ajuste de caja",
            note = cuadreDetailNote(
                countedClp = counted,
                cashExpectedClp = cashSummary.expectedCashCents,
                cardExpectedClp = cardExpectedCents,
                cardSettledClp = cardSettledCents,
                note = noteState.value,
            ),
        )
    }.onSuccess {
        onSuccess()
    }.onFailure { throwable ->
        errorMessage.value = throwable.message ?: "No se pudo registrar el cuadre."
    }
    loading.value = false
}
