/*
 * Builds the "Sistema" settings screen, where the user picks the app theme, the text size level
 * and the icon size level, and it ends with the software information section. Each choice is
 * written straight into the shared UiThemeState object, and persist() is called right after, so
 * the saved state and the live state change together. The colours and the icon scale come from
 * LocalAppPalette and LocalAppIconScale, while the fixed per-theme lookups below draw the
 * previews. SectionCard frames each group of settings, and ScaleChip is the one selectable chip
 * that both size pickers use.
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
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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

/** Color principal de cada tema, para las vistas previas del selector. */
private fun themeAccent(theme: AppThemeId): Color = when (theme) {
    // Each `when` here has no else branch, so adding an AppThemeId entry fails to compile until
    // all three lookups handle it. This colour tints the theme's icon and fills the middle swatch
    // of its preview.
    AppThemeId.DEFAULT -> Color(0xFFBB4D00)
    AppThemeId.DARK -> Color(0xFFFF8A3D)
    AppThemeId.SKY -> Color(0xFF0F86B8)
    AppThemeId.NATURAL -> Color(0xFF3F7D2C)
    AppThemeId.SILVER -> Color(0xFF5C6670)
}

/** Color de fondo principal de cada tema, para las vistas previas. */
private fun themeBackground(theme: AppThemeId): Color = when (theme) {
    // Fills the first preview swatch, which is the only swatch drawn with a border, so a swatch
    // close to the surface colour still shows its edge.
    AppThemeId.DEFAULT -> Color(0xFFF7F1E4)
    AppThemeId.DARK -> Color(0xFF12161C)
    AppThemeId.SKY -> Color(0xFFEFF7FC)
    AppThemeId.NATURAL -> Color(0xFFF1F6ED)
    AppThemeId.SILVER -> Color(0xFFF4F5F7)
}

/** Un icono representativo por cada tema del selector. */
private fun themeIcon(theme: AppThemeId): ImageVector = when (theme) {
    // Gives the icon at the start of each theme row, sized by the current icon scale.
    AppThemeId.DEFAULT -> Icons.Default.Palette
    AppThemeId.DARK -> Icons.Default.DarkMode
    AppThemeId.SKY -> Icons.Default.WbSunny
    AppThemeId.NATURAL -> Icons.Default.Grass
    AppThemeId.SILVER -> Icons.Default.Widgets
}

/**
 * Pantalla "Sistema": tema, tamaño de texto y tamaño de iconos. El tema y la
 * escala se aplican al instante a toda la app.
 *
 * Al final muestra la información del software.
 */
@Composable
fun UiThemeScreen(apiBaseUrl: String, onBack: () -> Unit) {
    // Both values are read once per composition and passed down, so SectionCard and ScaleChip take
    // the palette as a parameter instead of reading the local again.
    val palette = LocalAppPalette.current
    val iconScale = LocalAppIconScale.current
    // Applying background before statusBarsPadding lets the palette colour fill behind the status
    // bar, while the content starts below it with 16.dp of extra padding.
    Column(
        modifier = Modifier.fillMaxSize().background(palette.background).statusBarsPadding().padding(16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, "Volver", tint = palette.textPrimary) }
            Spacer(Modifier.width(4.dp))
            Text("Sistema", color = palette.textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            "Personaliza el tema, el tamaño de texto y los iconos de la app. Los cambios se aplican al instante.",
            color = palette.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(start = 48.dp, top = 2.dp, bottom = 8.dp),
        )

        // The list holds only two items: the whole control row as one item, then
        // SoftwareInfoSection, which gets apiBaseUrl passed through unchanged. The controls
        // therefore lay out as one block and never split lazily.
        LazyColumn(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            item {
                // Controles: tema a la izquierda; texto, iconos y vista previa a la derecha.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Columna izquierda: selector de tema
                    Box(modifier = Modifier.weight(1f)) {
                        // The theme column and the right column both use weight(1f), so each gets
                        // half of the row's width.
                        SectionCard(palette, "Tema de la app", Icons.Default.Palette) {
                            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                // Lists every AppThemeId entry in declaration order. A row counts
                                // as selected when UiThemeState.themeId equals that entry, so
                                // exactly one row is highlighted at any time.
                                AppThemeId.entries.forEach { theme ->
                                    val selected = UiThemeState.themeId == theme
                                    // Modifier order matters here. clip comes before background so
                                    // the fill has rounded corners, and clickable comes before
                                    // padding so the padded area is also tappable. On a tap, the
                                    // new themeId is assigned before persist(), so the stored
                                    // value already holds the new choice.
                                    Row(
                                        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
                                            .background(if (selected) palette.surfaceAlt else palette.surface)
                                            .border(
                                                if (selected) 2.dp else 1.dp,
                                                if (selected) palette.accent else palette.border, RoundedCornerShape(12.dp),
                                            )
                                            .clickable { UiThemeState.themeId = theme; UiThemeState.persist() }
                                            .padding(12.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        // Scales with the icon setting: a scale of 1.25 gives
                                        // 20.dp * 1.25 = 25.dp. The check mark and the section
                                        // header icons keep fixed sizes.
                                        Icon(
                                            themeIcon(theme), null,
                                            modifier = Modifier.size(20.dp * iconScale),
                                            tint = themeAccent(theme),
                                        )
                                        Spacer(Modifier.width(10.dp))
                                        // weight(1f) lets the label and description take the
                                        // leftover width, which pushes the swatches and the check
                                        // mark to the row's end.
                                        Column(Modifier.weight(1f)) {
                                            Text(theme.label, color = palette.textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                            Text(theme.description, color = palette.textSecondary, fontSize = 11.sp)
                                        }
                                        // Mini vista previa de la paleta del tema
                                        Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                                            Box(Modifier.size(14.dp).clip(CircleShape).background(themeBackground(theme)).border(1.dp, palette.border, CircleShape))
                                            Box(Modifier.size(14.dp).clip(CircleShape).background(themeAccent(theme)))
                                            // Only DARK gets its own third swatch colour. Every
                                            // other theme shares a single colour for it.
                                            Box(
                                                Modifier.size(14.dp).clip(CircleShape)
                                                    .background(if (theme == AppThemeId.DARK) Color(0xFF273140) else Color(0xFFECE2CF)),
                                            )
                                        }
                                        // The check mark is the only element added or removed by
                                        // selection, so the selected row is 26.dp wider in fixed
                                        // content (8.dp spacer plus 18.dp icon). The label column
                                        // absorbs that difference.
                                        if (selected) {
                                            Spacer(Modifier.width(8.dp))
                                            Icon(Icons.Default.Check, "Seleccionado", modifier = Modifier.size(18.dp), tint = palette.accent)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // Columna derecha: texto, iconos y vista previa
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        SectionCard(palette, "Tamaño de texto", Icons.Default.FormatSize) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Text size offers every UiScaleLevel entry. Tapping a chip
                                // assigns the level first and then calls persist().
                                UiScaleLevel.entries.forEach { level ->
                                    ScaleChip(
                                        label = level.label,
                                        selected = UiThemeState.textSize == level,
                                        palette = palette,
                                        onClick = { UiThemeState.textSize = level; UiThemeState.persist() },
                                    )
                                }
                            }
                        }
                        SectionCard(palette, "Tamaño de iconos", Icons.Default.Widgets) {
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                // Icon size offers only these three explicit levels. If
                                // UiThemeState.iconSize holds any other level, none of the chips
                                // shows as selected.
                                listOf(UiScaleLevel.SMALL, UiScaleLevel.NORMAL, UiScaleLevel.LARGE).forEach { level ->
                                    ScaleChip(
                                        label = level.label,
                                        selected = UiThemeState.iconSize == level,
                                        palette = palette,
                                        onClick = { UiThemeState.iconSize = level; UiThemeState.persist() },
                                    )
                                }
                            }
                        }

                        // Vista previa
                        Surface(
                            modifier = Modifier.fillMaxWidth(),
                            shape = RoundedCornerShape(16.dp),
                            color = palette.surface,
                            border = BorderStroke(1.dp, palette.border),
                        ) {
                            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                Text("Vista previa", color = palette.textSecondary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                                Text("Así se ven los textos con el tamaño actual", color = palette.textPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // This sample icon multiplies 22.dp by the same scale as the
                                    // theme icons, so a new icon size shows here right away.
                                    Icon(Icons.Default.Palette, "Icono de muestra", modifier = Modifier.size(22.dp * iconScale), tint = palette.accent)
                                    Spacer(Modifier.width(8.dp))
                                    Text("Iconos a la escala elegida", color = palette.textSecondary, fontSize = 12.sp)
                                }
                                Button(
                                    onClick = {}, shape = RoundedCornerShape(10.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = palette.accent),
                                ) { Text("Ejemplo de botón", fontSize = 12.sp) }
                            }
                        }
                    }
                }
            }

            // Información del software al final del todo.
            item { SoftwareInfoSection(apiBaseUrl) }
        }
    }
}

/** Tarjeta con icono y título para cada sección de ajustes de sistema. */
@Composable
private fun SectionCard(palette: AppPalette, title: String, icon: ImageVector, content: @Composable () -> Unit) {
    // The outer surface fills the width given by its parent. Inside it, the header row and the
    // supplied content stack with 10.dp between them.
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = palette.surface,
        border = BorderStroke(1.dp, palette.border),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, null, modifier = Modifier.size(16.dp), tint = palette.accent)
                Spacer(Modifier.width(6.dp))
                Text(title, color = palette.textPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // Callers supply the body, so this card fixes only the frame and title look for every
            // section.
            content()
        }
    }
}

/** Chip seleccionable reutilizado por la escala de texto y la de iconos. */
@Composable
private fun ScaleChip(label: String, selected: Boolean, palette: AppPalette, onClick: () -> Unit) {
    // The chip sizes itself to its label. In a Row with no weights, the chips sit side by side at
    // their natural widths.
    Surface(
        modifier = Modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(10.dp),
        color = if (selected) palette.accent else palette.surface,
        border = BorderStroke(1.dp, if (selected) palette.accent else palette.border),
    ) {
        // Selected chips switch to white bold text on the accent fill, and the border matches the
        // fill so the chip reads as a single shape.
        Text(
            label,
            color = if (selected) Color.White else palette.textPrimary,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}
