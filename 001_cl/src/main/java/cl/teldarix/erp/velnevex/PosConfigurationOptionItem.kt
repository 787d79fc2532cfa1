/*
 * Renders one selectable POS configuration option as a rounded card inside a lazy list, and
 * highlights it when its type equals the current selection. Tapping reports the option's type
 * through onSelect; the caller owns the selection state and passes it back in on the next
 * recomposition.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.model.PosConfigurationOption
import cl.teldarix.erp.core.model.PosConfigurationType
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

@Composable
internal fun LazyItemScope.PosConfigurationOptionItem(
    items: List<PosConfigurationOption>,
    index: Int,
    selectedConfiguration: PosConfigurationType,
    onSelect: (PosConfigurationType) -> Unit,
) {
            // The index must lie within items, or this lookup throws.
            val option = items[index]
            val selected = option.type == selectedConfiguration
            // A selected card gets a fixed fill colour and a 2 dp gold border; an unselected one
            // uses the theme's alternate surface with a 1 dp border.
            Surface(
                modifier = Modifier.fillMaxWidth()
                    .clickable { onSelect(option.type) },
                shape = RoundedCornerShape(12.dp),
                color = if (selected) Color(0xFFFFF7DF) else AppColors.surfaceAlt,
                border = BorderStroke(
                    width = if (selected) 2.dp else 1.dp,
                    color = if (selected) brandColors.brandGold else AppColors.border,
                ),
            ) {
                PosConfigurationOptionContent(selected = selected, option = option)()
            }
}
