/*
 * Renders one clickable site row in a lazy list, taking the option by index and resolving its
 * business profile from the site and the POS configuration. The background follows the dark or
 * light theme, and a tap passes the option to onSelect.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cl.teldarix.erp.core.model.PosConfigurationType
import cl.teldarix.erp.core.model.SiteOption
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

internal class SiteSelectionItemContent(
    private val items: List<SiteOption>,
    private val posConfiguration: PosConfigurationType?,
    private val onSelect: (SiteOption) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        // The index must lie within items.
        val item = items[index]
        val resolvedProfile = resolveBusinessProfile(item.site, posConfiguration)
        // The click lambda is remembered per onSelect and item, so recomposition reuses it until
        // either one changes.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = remember(onSelect, item) { { onSelect(item) } }),
            shape = RoundedCornerShape(16.dp),
            color = if (UiThemeState.themeId == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFF7F2EA),
            tonalElevation = 0.dp,
        ) {
            SiteOptionContent(item = item, resolvedProfile = resolvedProfile)
        }
    }
}
