/*
 * Builds the appearance settings screen, where the user picks a theme, a text size and an icon
 * size. Screen colours come from the palette supplied through LocalAppPalette, while each theme
 * row previews its own fixed colours and icon from three theme-keyed mappers. Every choice is
 * written straight into the UiThemeState fields and followed by UiThemeState.persist(). The same
 * fields are read back to decide which row or chip is highlighted. A second list item hands
 * apiBaseUrl to SoftwareInfoSection, which is the only use of that parameter here.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.FormatSize
import androidx.compose.material.icons.filled.Grass
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.WbSunny
import androidx.compose.material.icons.filled.Widgets
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cl.teldarix.erp.core.ui.theme.AppPalette
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.LocalAppIconScale
import cl.teldarix.erp.core.ui.theme.LocalAppPalette
import cl.teldarix.erp.core.ui.theme.UiScaleLevel
import cl.teldarix.erp.core.ui.theme.UiThemeState

/**
 * Gives the accent colour for a theme's preview row and swatch. The value is fixed per theme and
 * does not depend on the active palette, so every row shows its own colour whichever theme is
 * selected. The when is used as an expression over the enum with no else branch, so adding an
 * AppThemeId stops compilation until a branch is added here and in the two mappers below.
 */
private fun themeAccent(theme: AppThemeId) = when (theme) {
    AppThemeId.DEFAULT -> Color(0xFFBB4D00)
    AppThemeId.DARK -> Color(0xFFFF8A3D)
    AppThemeId.SKY -> Color(0xFF0F86B8)
    AppThemeId.NATURAL -> Color(0xFF3F7D2C)
    AppThemeId.SILVER -> Color(0xFF5C6670)
}

/**
 * Gives the background swatch colour shown in a theme row. Like the accent mapper, it is a fixed
 * per-theme constant and must cover every AppThemeId.
 */
private fun themeBackground(theme: AppThemeId) = when (theme) {
    AppThemeId.DEFAULT -> Color(0xFFF7F1E4)
    AppThemeId.DARK -> Color(0xFF12161C)
    AppThemeId.SKY -> Color(0xFFEFF7FC)
    AppThemeId.NATURAL -> Color(0xFFF1F6ED)
    AppThemeId.SILVER -> Color(0xFFF4F5F7)
}

/**
 * Picks the icon drawn at the start of each theme row. It must stay exhaustive over AppThemeId,
 * like the colour mappers.
 */
private fun themeIcon(theme: AppThemeId): ImageVector = when (theme) {
    AppThemeId.DEFAULT -> Icons.Filled.Palette
    AppThemeId.DARK -> Icons.Filled.DarkMode
    AppThemeId.SKY -> Icons.Filled.WbSunny
    AppThemeId.NATURAL -> Icons.Filled.Grass
    AppThemeId.SILVER -> Icons.Filled.Widgets
}

/**
 * Stateless screen entry point. It never navigates by itself: leaving the screen is left to the
 * onBack lambda. All writes go through the UiThemeState fields, and apiBaseUrl is only forwarded
 * to SoftwareInfoSection.
 */
@Composable
fun UiThemeScreen(
    apiBaseUrl: String,
    onBack: () -> Unit
) {
    // The chrome, cards, chips and text use this palette, so they follow whichever theme is
    // currently provided, unlike the swatches and row icons.
    val palette = LocalAppPalette.current
    // Multiplies only the theme-row icons and the preview icon. The back arrow, section header
    // icons (16.dp) and check mark (18.dp) keep fixed sizes. For example, a scale of 1.5 would
    // make a theme-row icon 20.dp × 1.5 = 30.dp.
    val iconScale = LocalAppIconScale.current

    // background comes before statusBarsPadding, so the colour fills the area under the status
    // bar. The inset is applied first and the 16.dp padding is added inside it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .statusBarsPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The click is delegated to the caller through onBack.
            IconButton(onClick = onBack) {
                Icon(
                    Icons.Filled.ArrowBack,
                    contentDescription = "Volver",
                    tint = palette.textPrimary
                )
            }
            Spacer(Modifier.width(4.dp))
            Text(
                "Sistema",
                color = palette.textPrimary,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold
            )
        }
        // The 48.dp start padding indents the subtitle away from the back-button column, so it
        // sits under the title side of the header.
        Text(
            "Personaliza el tema, el tamaño de texto y los iconos de la app. Los cambios se aplican al instante.",
            modifier = Modifier.padding(start = 48.dp, top = 2.dp, bottom = 8.dp),
            color = palette.textSecondary,
            fontSize = 12.sp
        )

        // Holds only two items. The whole settings grid is a single item, so it scrolls as one
        // block rather than row by row.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // Both columns take weight(1f), so they split the width left after the 12.dp gap
                // equally. A 400.dp row gives each column 194.dp.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Box(modifier = Modifier.weight(1f)) {
                        SectionCard(palette, "Tema de la app", Icons.Filled.Palette) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Lists every AppThemeId in declaration order. A row counts as
                                // selected when its theme equals UiThemeState.themeId at
                                // composition time.
                                AppThemeId.entries.forEach { theme ->
                                    val selected = UiThemeState.themeId == theme
                                    // clip comes before background so the fill has rounded
                                    // corners. The border's width changes with selection but does
                                    // not take layout space, so the content does not shift.
                                    // clickable sits before padding, so the padded area is also
                                    // tappable. The theme is assigned before persist() is called,
                                    // so persist() runs with the new theme already set.
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .clip(RoundedCornerShape(12.dp))
                                            .background(if (selected) palette.surfaceAlt else palette.surface)
                                            .border(
                                                if (selected) 2.dp else 1.dp,
                                                if (selected) palette.accent else palette.border,
                                                RoundedCornerShape(12.dp)
                                            )
                                            .clickable { UiThemeState.themeId = theme; UiThemeState.persist() }
                                            .padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        // Tinted with the theme's own accent instead of
                                        // palette.accent, so the row always shows that theme's
                                        // colour.
                                        Icon(
                                            themeIcon(theme),
                                            contentDescription = null,
                                            modifier = Modifier.size(20.dp * iconScale),
                                            tint = themeAccent(theme)
                                        )
                                        Spacer(Modifier.width(10.dp))
                                        // weight(1f) makes the label column take the free width,
                                        // which pushes the swatches and any check mark to the
                                        // row's end.
                                        Column(modifier = Modifier.weight(1f)) {
                                            Text(
                                                theme.label,
                                                color = palette.textPrimary,
                                                fontSize = 14.sp,
                                                fontWeight = FontWeight.SemiBold
                                            )
                                            Text(
                                                theme.description,
                                                color = palette.textSecondary,
                                                fontSize = 11.sp
                                            )
                                        }
                                        // Three 14.dp dots preview the theme: its background, its
                                        // accent, and a third colour.
                                        Row(
                                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                                            verticalAlignment = Alignment.Top
                                        ) {
                                            // Only the background dot gets a border.
                                            Box(
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .clip(CircleShape)
                                                    .background(themeBackground(theme))
                                                    .border(1.dp, palette.border, CircleShape)
                                            )
                                            Box(
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .clip(CircleShape)
                                                    .background(themeAccent(theme))
                                            )
                                            // The third dot uses one fixed colour for DARK and
                                            // another for every other theme, so the non-dark
                                            // themes share this swatch.
                                            Box(
                                                modifier = Modifier
                                                    .size(14.dp)
                                                    .clip(CircleShape)
                                                    .background(
                                                        if (theme == AppThemeId.DARK)
                                                            Color(0xFF273140) else Color(0xFFECE2CF)
                                                    )
                                            )
                                        }
                                        // The Spacer sits inside the condition, so unselected rows
                                        // have no trailing gap where the check would be.
                                        if (selected) {
                                            Spacer(Modifier.width(8.dp))
                                            Icon(
                                                Icons.Filled.Check,
                                                contentDescription = "Seleccionado",
                                                modifier = Modifier.size(18.dp),
                                                tint = palette.accent
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Right half: the text-size card, the icon-size card and a preview card,
                    // stacked with 12.dp gaps.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        SectionCard(palette, "Tamaño de texto", Icons.Filled.FormatSize) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Offers a chip for every UiScaleLevel entry. It is highlighted by
                                // comparing with UiThemeState.textSize, and a click assigns the
                                // level then persists it.
                                UiScaleLevel.entries.forEach { level ->
                                    ScaleChip(
                                        label = level.label,
                                        selected = UiThemeState.textSize == level,
                                        palette = palette,
                                        onClick = { UiThemeState.textSize = level; UiThemeState.persist() }
                                    )
                                }
                            }
                        }
                        SectionCard(palette, "Tamaño de iconos", Icons.Filled.Widgets) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                // Unlike the text row, the icon chips are limited to this explicit
                                // list, which also fixes their order. Selection compares with
                                // UiThemeState.iconSize.
                                listOf(UiScaleLevel.SMALL, UiScaleLevel.NORMAL, UiScaleLevel.LARGE)
                                    .forEach { level ->
                                        ScaleChip(
                                            label = level.label,
                                            selected = UiThemeState.iconSize == level,
                                            palette = palette,
                                            onClick = { UiThemeState.iconSize = level; UiThemeState.persist() }
                                        )
                                    }
                            }
                        }

                        // Uses the same shape, surface colour and border as SectionCard, but
                        // without the icon-and-title header.
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = palette.surface,
                            border = BorderStroke(1.dp, palette.border)
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp),
                                horizontalAlignment = Alignment.Start
                            ) {
                                // The preview texts use fixed sp sizes given here, in the
                                // palette's primary and secondary text colours.
                                Text(
                                    "Vista previa",
                                    color = palette.textSecondary,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.Bold
                                )
                                Text(
                                    "Así se ven los textos con el tamaño actual",
                                    color = palette.textPrimary,
                                    fontSize = 15.sp,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Sized as 22.dp × iconScale, so this sample grows and shrinks
                                    // with the chosen icon scale, e.g. 22.dp at a scale of 1.
                                    Icon(
                                        Icons.Filled.Palette,
                                        contentDescription = "Icono de muestra",
                                        modifier = Modifier.size(22.dp * iconScale),
                                        tint = palette.accent
                                    )
                                    Spacer(Modifier.width(8.dp))
                                    Text(
                                        "Iconos a la escala elegida",
                                        color = palette.textSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                                // Shows palette.accent as a button's container colour. Its click
                                // handler is empty.
                                Button(
                                    onClick = {},
                                    shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = palette.accent)
                                ) {
                                    Text("Botón de ejemplo")
                                }
                            }
                        }
                    }
                }
            }

            // Software information comes after the settings grid, as the list's second item.
            item {
                SoftwareInfoSection(apiBaseUrl)
            }
        }
    }
}

/**
 * Card wrapper shared by the theme, text-size and icon-size sections. It draws a 16.dp accent icon
 * and bold title, then runs the content slot underneath inside the same 14.dp-padded column, with
 * 10.dp spacing. The header icon is not multiplied by the icon scale.
 */
@Composable
private fun SectionCard(
    palette: AppPalette,
    title: String,
    icon: ImageVector,
    content: @Composable () -> Unit
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.border)
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    icon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = palette.accent
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    title,
                    color = palette.textPrimary,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            content()
        }
    }
}

/**
 * Selectable pill used for both size rows. When selected, the fill and border both use
 * palette.accent, so the border blends in, and the label turns white and bold. When unselected, it
 * uses the surface colour, the palette border and normal-weight primary text. The chip keeps no
 * state of its own: selection comes entirely from the caller, and a click only invokes onClick.
 */
@Composable
private fun ScaleChip(
    label: String,
    selected: Boolean,
    palette: AppPalette,
    onClick: () -> Unit
) {
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) palette.accent else palette.surface,
        border = BorderStroke(
            1.dp,
            if (selected) palette.accent else palette.border
        )
    ) {
        // Label styling follows the selection: white bold text on the accent fill, or
        // normal-weight primary text otherwise.
        Text(
            label,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            color = if (selected) Color.White else palette.textPrimary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal
        )
    }
}
