/*
 * Renders one row of a lazy list of payment terminals. It takes the terminal at the given index,
 * picks an accent color from its provider, and wraps PaymentTerminalConfigSectionTerminalContent
 * in a white, rounded, bordered card. The request parameters and the shared terminal list, saving
 * flag and message states pass through unchanged, so edits made in a row act on the same state as
 * the rest of the section.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

internal class PaymentTerminalConfigSectionItemContent(
    private val items: List<ErpPaymentTerminal>,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val terminals: MutableState<List<ErpPaymentTerminal>>,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
            // The index must fall within items; List indexing throws for an out-of-range index.
            val terminal = this.items[index]
            val color =
                if (terminal.provider == "mercadopago") {
                    Color(4278230755)
                } else {
                    Color(4285209978)
                }
            Surface(
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
                border = BorderStroke(1.dp, Color(4293190884)),
            ) {
                        PaymentTerminalConfigSectionTerminalContent(
                            color = color,
                            terminal = terminal,
                            scope = scope,
                            apiBaseUrl = apiBaseUrl,
                            accessToken = accessToken,
                            businessId = businessId,
                            index = index,
                            terminals = terminals,
                            saving = saving,
                            message = message,
                        )
            }
    }
}
