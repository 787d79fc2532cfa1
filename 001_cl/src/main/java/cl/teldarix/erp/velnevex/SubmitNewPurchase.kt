/*
 * Records a purchase through ErpApi and updates the form state that the caller passes in.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun submitNewPurchase(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    amountCents: Long,
    onRefresh: () -> Unit,
    paymentMethod: MutableState<String>,
    title: MutableState<String>,
    category: MutableState<String>,
    note: MutableState<String>,
    feedback: MutableState<String>,
    amountPesos: MutableState<String>,
    saving: MutableState<Boolean>
) {
    try {
        // Every purchase is recorded as a paid expense, marked as a purchase.
        ErpApi.createFinanceEntry(
            baseUrl = apiBaseUrl,
            accessToken = accessToken,
            businessId = businessId,
            category = category.value,
            amountCents = amountCents,
            type = "EXPENSE",
            title = title.value,
            note = note.value,
            status = "PAID",
            isPurchase = true,
            paymentMethod = paymentMethod.value
        )
        // On success, title, amount and note are cleared while category and payment method stay
        // for the next entry, then the list is refreshed.
        feedback.value = "Compra registrada"
        title.value = ""
        amountPesos.value = ""
        note.value = ""
        onRefresh()
    } catch (e: Exception) {
        // On failure every field keeps its value so the user can retry.
        feedback.value = "Error: ${e.message}"
    }
    // Runs after both the success path and the caught-error path, ending the saving state.
    saving.value = false
}
