/*
 * Draws the app's brand header and a bulleted feature row with Jetpack Compose, taking colors from
 * brandColors and AppColors. BrandBlock picks its text colors from onDark so one block serves a
 * dark sidebar or a light surface, while FeatureLine pairs a gold dot with text.
 */
package cl.teldarix.erp.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.brandColors

@Composable
fun BrandBlock(onDark: Boolean = false) {
    // With onDark false, the default, the title uses brandDark and the subtitle textSecondary;
    // true switches both to the sidebar palette.
    val textColor = if (onDark) brandColors.sidebarText else brandColors.brandDark
    val mutedColor = if (onDark) brandColors.sidebarMuted else AppColors.textSecondary

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        // The background and border share RoundedCornerShape(12.dp), so the dark outline follows
        // the gold fill's corners.
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(brandColors.brandGold, RoundedCornerShape(12.dp))
                .border(1.dp, brandColors.brandDark, RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text("P", color = brandColors.brandDark, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Column(verticalArrangement = Arrangement.Top) {
            Text("TELDARIX ERP", color = textColor, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.4.sp)
            Text("POS fisico tablet", color = mutedColor, fontSize = 12.sp)
        }
    }
}

@Composable
fun FeatureLine(text: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // A 4dp corner radius on an 8dp box is half its size, so the bullet renders as a circle.
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(brandColors.brandGold, RoundedCornerShape(4.dp)),
        )
        // The text color stays sidebarMuted on any background, since FeatureLine takes no onDark
        // flag.
        Text(text, color = brandColors.sidebarMuted)
    }
}
