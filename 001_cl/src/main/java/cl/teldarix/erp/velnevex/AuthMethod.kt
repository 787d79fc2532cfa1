/*
 * Defines the authentication options offered to the user, each paired with its display label and a
 * Material icon.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Face
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Pin
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Each constant carries its own label and icon, so screens can render choices directly.
 */
enum class AuthMethod(val label: String, val icon: ImageVector) {
    PIN("PIN", Icons.Default.Pin),
    FINGERPRINT("Huella", Icons.Default.Fingerprint),
    FACE_ID("Face ID", Icons.Default.Face)
}
