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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

// Static composable lambdas shared by the employee auth configuration screen.
internal object `ComposableSingletons$EmployeeAuthConfigKt` {
    /**
     * Each entry captures nothing, so one shared instance serves every use. The integer key passed
     * with it must stay distinct from every other entry's key.
     */
    val `lambda$833150049`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        833150049, false,
        @Composable {
            // Only the first Text uses the weight and larger size. The second line of text is the
            // secondary explanation.
            Row(
                Modifier.fillMaxWidth().padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The icon has no content description, so screen readers skip it and the two Texts
                // carry the meaning. Its tint must stay equal to the title colour so the two read
                // as one status.
                Icon(
                    Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF2E7D32)
                )
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        text = "PIN configurado",
                        color = Color(0xFF2E7D32),
                        fontWeight = FontWeight.SemiBold,
                        fontSize = 13.sp,
                    )
                    Text(
                        text = "Este empleado ya puede autenticarse con PIN",
                        color = AppColors.textSecondary,
                        fontSize = 11.sp
                    )
                }
            }
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Entries without a scope parameter emit a single Text and take no receiver.
     */
    val `lambda$_905617527`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -905617527, false,
        @Composable {
            Text(text = "Nombre")
        },
    ) as Function2<Composer, Int, Unit>

    val `lambda$_1647879374`: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -1647879374, false,
        @Composable {
            Text(text = "Email")
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Entries taking RowScope fit slots whose content is laid out in a row. The scope is ignored
     * because each emits a single Text.
     */
    val `lambda$_1642128780`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1642128780, false,
        @Composable { _: RowScope ->
            Text(
                text = "Cerrar",
                fontWeight = FontWeight.SemiBold,
                color = AppColors.textSecondary,
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * The same "Atras" content appears in three entries, each with its own key; they are kept
     * separate rather than shared.
     */
    val `lambda$_1790934103`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -1790934103, false,
        @Composable { _: RowScope ->
            Text(text = "Atras")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_119016981`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -119016981, false,
        @Composable { _: RowScope ->
            Text(
                text = "Continuar",
                fontWeight = FontWeight.Bold
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_2019724054`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -2019724054, false,
        @Composable { _: RowScope ->
            Text(text = "Atras")
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$_576596883`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        -576596883, false,
        @Composable { _: RowScope ->
            Text(
                text = "Listo",
                fontWeight = FontWeight.Bold
            )
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    val `lambda$1817663340`: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        1817663340, false,
        @Composable { _: RowScope ->
            Text(text = "Atras")
        },
    ) as Function3<RowScope, Composer, Int, Unit>
}
