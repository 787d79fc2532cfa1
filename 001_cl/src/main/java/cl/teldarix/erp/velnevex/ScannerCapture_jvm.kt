package cl.teldarix.erp.velnevex

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

@Composable
fun ScannerCapture(onScan: (String) -> Unit, content: @Composable () -> Unit) {
    val focus = remember { FocusRequester() }
    val buffer = remember { StringBuilder() }
    // Últimos códigos procesados; una lectura repetida se ignora.
    val recentlyScanned = remember { mutableListOf<String>() }
    // Requested once on first composition so keystrokes reach this box without a click.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                when {
                    event.key == Key.Enter -> {
                        val code = buffer.toString().trim()
                        // Cleared before the checks, so a rejected read never leaks into the next
                        // code.
                        buffer.clear()
                        if (code.isNotBlank() && code !in recentlyScanned) {
                            recentlyScanned.add(code)
                            // Keeps only the 50 latest codes; once a code falls out, scanning it
                            // again is reported.
                            if (recentlyScanned.size > 50) recentlyScanned.removeAt(0)
                            onScan(code)
                        }
                        // Enter is consumed even when the read is ignored.
                        true
                    }
                    else -> {
                        // Sólo se acumulan caracteres ASCII imprimibles.
                        val ch = try {
                            (event.nativeKeyEvent as? java.awt.event.KeyEvent)?.keyChar
                                ?.takeIf { it.code in 32..126 }
                        } catch (e: Exception) {
                            null
                        }
                        // Other keys return false so handlers further down still see them.
                        if (ch != null) { buffer.append(ch); true } else false
                    }
                }
            },
    ) {
        content()
    }
}
