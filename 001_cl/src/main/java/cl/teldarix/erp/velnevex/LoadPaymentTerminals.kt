/*
 * Loads the payment terminal list under this name by passing all six arguments unchanged, in
 * order, to reloadPaymentTerminals.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.runtime.MutableState

internal suspend fun loadPaymentTerminals(
    apiBaseUrl: String,
    accessToken: String,
    businessId: String,
    loading: MutableState<Boolean>,
    message: MutableState<String?>,
    terminals: MutableState<List<ErpPaymentTerminal>>,
) = reloadPaymentTerminals(apiBaseUrl, accessToken, businessId, loading, message, terminals)
