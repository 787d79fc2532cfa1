/*
 * Provides shared form styling: a card background, a field fill chosen by the current theme, and
 * outlined text field colors built from both.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import cl.teldarix.erp.core.ui.theme.AppColors
import cl.teldarix.erp.core.ui.theme.AppThemeId
import cl.teldarix.erp.core.ui.theme.UiThemeState

/**
 * Declared with get() so each read reflects the current colors.
 */
val formCardBg get() = AppColors.surface
// Relleno de los campos según el tema.
val formFill get() = if (UiThemeState.themeId == AppThemeId.DARK)
    Color(0xFF273140) else Color(0xFFF5F6F7)

/**
 * Focused fields take the surface fill and accent border; unfocused ones use formFill.
 */
@Composable
fun formFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = AppColors.textPrimary,
    unfocusedTextColor = AppColors.textPrimary,
    focusedContainerColor = AppColors.surface,
    unfocusedContainerColor = formFill,
    cursorColor = AppColors.accent,
    focusedBorderColor = AppColors.accent,
    unfocusedBorderColor = AppColors.border,
    focusedLabelColor = AppColors.accent,
    unfocusedLabelColor = AppColors.textSecondary,
)
