/*
 * Four fixed composable lambdas draw status cards for face and fingerprint enrollment, with a
 * configured and a missing variant for each. Every card has the same shape: a full-width Column
 * with 12dp padding, holding a Row of an icon and a title in one shared tint, followed by a small
 * 11sp subtitle. The lambdas take no parameters and read no state, so the caller decides which one
 * to invoke from enrollment data it already holds. Because they are vals on an object, each card
 * is built once and the same lambda instance is reused on every call.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Static status cards for the employee's FaceID and fingerprint enrollment.
object EmployeeAuthFaceHuellaCards {
    /**
     * Configured face state: a green check icon and a green SemiBold title. Its layout matches the
     * other three cards, so swapping one card for another does not shift the surrounding layout.
     */
    internal val faceIdConfiguredCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Spacing puts 8dp between the icon and the title, and CenterVertically centers the
            // icon on the title's line height.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A null contentDescription marks the icon as decorative, so the title text alone
                // carries the state to accessibility services.
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = Color(0xFF2E7D32),
                )
                Text(
                    text = "FaceID configurado",
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The subtitle uses a muted grey and a smaller size, so the tinted title stays the
            // dominant signal.
            Text(
                text = "Reconocido desde app o web",
                color = Color(0xFF61707B),
                fontSize = 11.sp,
            )
        }
    }

    /**
     * Missing face state keeps the same structure but switches to an orange warning icon and an
     * orange tint.
     */
    internal val faceIdMissingCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Warning,
                    contentDescription = null,
                    tint = Color(0xFFEF6C00),
                )
                Text(
                    text = "FaceID no configurado",
                    color = Color(0xFFEF6C00),
                    fontWeight = FontWeight.SemiBold
                )
            }
            // The subtitle is a hard-coded navigation hint telling the user where to configure
            // face enrollment, because this card offers no action of its own.
            Text(
                text = "Configura desde teldarix-website > ERP > Equipo",
                color = Color(0xFF61707B),
                fontSize = 11.sp,
            )
        }
    }

    /**
     * Configured fingerprint mirrors the configured face card exactly; only the two strings
     * differ.
     */
    internal val fingerprintConfiguredCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    tint = Color(0xFF2E7D32),
                )
                Text(
                    text = "Huella configurada",
                    color = Color(0xFF2E7D32),
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(
                text = "Plantilla de huella digital registrada",
                color = Color(0xFF61707B),
                fontSize = 11.sp,
            )
        }
    }

    /**
     * Missing fingerprint is styled more softly than missing face: a grey fingerprint icon instead
     * of a warning, Medium weight instead of SemiBold, and grey instead of orange. As a result, it
     * reads as neutral rather than as an alert.
     */
    internal val fingerprintMissingCard: @Composable () -> Unit = {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Fingerprint,
                    contentDescription = null,
                    tint = Color(0xFF999999),
                )
                Text(
                    text = "Sin huella registrada",
                    color = Color(0xFF999999),
                    fontWeight = FontWeight.Medium
                )
            }
            // This subtitle uses a lighter grey (BBBBBB) than the 61707B used by the other three
            // cards, which matches the muted tone of this card.
            Text(
                text = "Requiere lector de huella conectado al POS",
                color = Color(0xFFBBBBBB),
                fontSize = 11.sp,
            )
        }
    }
}
