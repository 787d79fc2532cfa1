/*
 * Draws one option row: a small filled circle whose colour shows the selection state, then a
 * column with the option's title, subtitle and description. The selection flag and the option are
 * fixed at construction, and invoke must run inside a composition to emit the UI. Colours are read
 * from brandColors, AppColors and UiThemeState each time the row composes.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.model.PosConfigurationOption
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

internal class PosConfigurationOptionContent(
    private val selected: Boolean,
    private val option: PosConfigurationOption,
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The circle's fill is the only visual sign of selection: brandGold when selected,
            // otherwise the border colour.
            Box(
                modifier =
                    Modifier
                        .size(18.dp)
                        .background(
                            color = if (selected) brandColors.brandGold else AppColors.border,
                            shape = CircleShape,
                        ),
            )
            // weight(1f) gives the text column the width the circle and gap leave; a 360dp row
            // gives 360 - 32 padding - 18 - 14 = 296dp.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                // The title colour is a literal picked by the DARK-theme check; every other theme
                // gets the second literal.
                Text(
                    option.title,
                    color =
                    if (UiThemeState.themeId == AppThemeId.DARK) {
                        Color(0xFFE7EDF3)
                    } else {
                        Color(0xFF16212B)
                    },
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    option.subtitle,
                    color = brandColors.sidebarAccent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
                // Only the description sets no explicit font weight.
                Text(
                    option.description,
                    color = AppColors.textSecondary,
                    fontSize = 13.sp,
                )
            }
        }
    }
}
