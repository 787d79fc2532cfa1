/*
 * Groups nine Compose colors for sidebar, brand and status roles; the private constructor allows
 * building instances only inside this class.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.ui.graphics.Color

class BrandColorScheme private constructor(
    val sidebarBg: Color,
    val sidebarText: Color,
    val sidebarAccent: Color,
    val sidebarMuted: Color,
    val brandGold: Color,
    val brandDark: Color,
    val success: Color,
    val warning: Color,
    val error: Color,
)
