package cl.teldarix.erp.velnevex

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

fun main() {
    // These run before application, which blocks until the app exits.
    installGlobalErrorReporter()
    PrintJobs.startKeepAlive()
    WindowsDeviceEnumerator.warmUp()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            // Room for the sidebar, a screen and its dialogs (the PIN pad does not fit in 800x600).
            state = rememberWindowState(size = DpSize(1280.dp, 800.dp)),
            title = "Teldarix POS"
        ) {
            App()
        }
    }
}
