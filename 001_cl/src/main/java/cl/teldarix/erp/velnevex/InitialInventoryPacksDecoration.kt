/*
 * Draws the outlined text-field frame, border colours and padding around a row's packs input.
 */
package cl.teldarix.erp.velnevex

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import cl.teldarix.erp.core.ui.theme.AppColors

internal class InitialInventoryPacksDecoration(
    private val row: CountRowState,
) {
    @Composable
    operator fun invoke(innerTextField: @Composable () -> Unit) {
        // The displayed value comes from the row captured at construction, so a new instance is
        // needed to reflect a changed count. Because it is an Int rendered as text it is never
        // empty, so the decoration never treats the field as blank.
        OutlinedTextFieldDefaults.DecorationBox(value = row.countedPacks.toString(),
            innerTextField = innerTextField,
            enabled = true,
            singleLine = true,
            visualTransformation = VisualTransformation.None,
            interactionSource = remember {
                MutableInteractionSource()
            },
            contentPadding = PaddingValues(horizontal = 2.dp, vertical = 6.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = Color(0xFF16212B),
                unfocusedBorderColor = AppColors.Border
            ))
    }
}
