package cl.teldarix.erp.velnevex

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application

fun main() {
    // These run before application, which blocks until the app exits.
    PrintJobs.startKeepAlive()
    WindowsDeviceEnumerator.warmUp()
    application {
        Window(
            onCloseRequest = ::exitApplication,
            title = "Teldarix POS"
        ) {
            App()
        }
    }
}
