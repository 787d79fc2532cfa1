/*
 * Holds fixed composable lambdas with Spanish text: a green card saying a PIN is already set, two
 * field labels and several button captions. None reads state or parameters, so what they draw
 * never changes between recompositions.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

// Static composable lambdas shared by the employee auth configuration screen.
internal object EmployeeAuthConfigTexts {
    /**
     * Each entry captures nothing, so one shared instance serves every use.
     */
    val pinConfiguredCard: @Composable () -> Unit = {
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon is decorative: a null contentDescription makes accessibility services
                // skip it, and the headline carries the meaning.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF2E7D32)
                )
                // Because the row uses spacedBy(10.dp), there is a 10 dp gap between the icon and
                // this column.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // This uses the same green as the icon tint, so the success color stays
                    // consistent.
                    Text(
                        text = "PIN configurado",
                        color = Color(0xFF2E7D32),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                    )
                    // The secondary color and 11 sp size set this line below the 13 sp headline.
                    Text(
                        text = "Este empleado ya puede autenticarse con PIN",
                        color = AppColors.textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        }

    /**
     * With no style set, the font and color come from the text style of the enclosing slot.
     */
    val nameLabel: @Composable () -> Unit = {
            Text(text = "Nombre")
        }

    val emailLabel: @Composable () -> Unit = {
            Text(text = "Email")
        }

    /**
     * The RowScope receiver lets these captions fill Row-scoped slots such as Material 3 Button
     * content, though the scope goes unused.
     */
    val closeText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Cerrar",
                fontWeight = FontWeight.SemiBold,
                color = AppColors.textSecondary,
            )
        }

    val backText: @Composable RowScope.() -> Unit = {
            Text(text = "Atras")
        }

    /**
     * Bold weight sets the forward captions apart from the plain back ones.
     */
    val continueText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Continuar",
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * Three lambdas render the same "Atras" text, so changing that caption means editing all
     * three.
     */
    val pinConfirmBackText: @Composable RowScope.() -> Unit = {
            Text(text = "Atras")
        }

    val doneText: @Composable RowScope.() -> Unit = {
            Text(
                text = "Listo",
                fontWeight = FontWeight.Bold
            )
        }

    val dataStepBackText: @Composable RowScope.() -> Unit = {
            Text(text = "Atras")
        }
}
