/*
 * Compose helpers that show a small info icon which opens a dropdown holding explanatory text,
 * plus two rows that pair a label with that icon. FieldInfoTip keeps its own open or closed flag,
 * and the label and title rows only lay text out beside it, so each tip placed on screen opens and
 * closes on its own.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cl.teldarix.erp.core.ui.theme.AppColors

// ---------------------------------------------------------------------------
//  Tip de información (icona ⓘ que despliega un DropdownMenu con la explicación
//  de un dato).
// ---------------------------------------------------------------------------

@Composable
fun FieldInfoTip(text: String) {
    // The flag is remembered per call site, so it survives recomposition but starts closed again
    // if the tip leaves composition.
    var expanded by remember { mutableStateOf(false) }
    // The Box wraps the icon so the DropdownMenu appears anchored to the icon's position.
    Box(contentAlignment = Alignment.TopStart) {
        Icon(
            Icons.Default.Info,
            contentDescription = "Qué es este dato",
            modifier = Modifier
                .size(14.dp)
                .clickable { expanded = true },
            tint = AppColors.textSecondary
        )
        // A tap outside the menu or a back press calls onDismissRequest, which resets the flag;
        // the menu has no items, only the text.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // Capping the width at 280dp makes long explanations wrap instead of stretching the
            // menu.
            Text(
                text,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp).widthIn(max = 280.dp),
                color = AppColors.textPrimary,
                fontSize = 12.sp
            )
        }
    }
}

/** Etiqueta + info en una fila. */
@Composable
fun FieldInfoLabel(label: String, description: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(label)
        FieldInfoTip(description)
    }
}

/** Título de sección con info al lado. */
@Composable
fun FieldInfoTitle(label: String, tip: String) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Unlike FieldInfoLabel, which uses default Text styling, the title gets secondary colour
        // and semibold weight.
        Text(label, color = AppColors.textSecondary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        FieldInfoTip(tip)
    }
}
