package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * Row content for one terminal in a lazy list; the captured state holders are shared by all rows.
 */
private class PaymentTerminalConfigSectionItemContent(
    private val items: List<ErpPaymentTerminal>,
    private val scope: CoroutineScope,
    private val apiBaseUrl: String,
    private val accessToken: String,
    private val businessId: String,
    private val terminals: MutableState<List<ErpPaymentTerminal>>,
    private val saving: MutableState<Boolean>,
    private val message: MutableState<String>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var `$dirty` = changed
        // If the caller passed no change info for itemScope, compare it now and record changed (4)
        // or unchanged (2).
        if (changed and 6 == 0) {
            `$dirty` = `$dirty` or if (composer.changed(itemScope)) 4 else 2
        }
        // Same for index, using 32 for changed and 16 for unchanged.
        if (changed and 48 == 0) {
            `$dirty` = `$dirty` or if (composer.changed(index)) 32 else 16
        }
        // The body is skipped only when both parameters are known unchanged and skipping is
        // allowed.
        if (composer.shouldExecute(`$dirty` and 147 != 146, `$dirty` and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    2039820996,
                    `$dirty`,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
                )
            }
            // Reads from items, not terminals.value, so the row shows the list this lambda was
            // built with.
            val terminal = this.items[index]
            composer.startReplaceGroup(679697301)
            sourceInformation(
                composer,
                "CN(index,terminal)*420@19311L5887,420@19199L5999:PaymentTerminalConfigSection.kt#as6vlk",
            )
            // The accent colour depends only on provider: "mercadopago" gets one colour, every
            // other provider gets the other.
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
                content =
                    rememberComposableLambda(
                        1514384747,
                        true,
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
                        ),
                    ),
            )
            // Must pair with the startReplaceGroup above.
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Nothing re-runs; the previously emitted content is kept.
            composer.skipToGroupEnd()
        }
    }
}
