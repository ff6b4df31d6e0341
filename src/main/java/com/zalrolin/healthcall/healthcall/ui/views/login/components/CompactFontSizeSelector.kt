/*
 * Renders a compact font-size picker: a clickable row shows a label, the option matching the
 * current value and an arrow, and tapping the row opens a dropdown listing every entry of
 * fontSizeOptions. Picking an entry passes that SizeOption to onUpdate and closes the menu. The
 * caller owns the value, so the row shows the new choice only once the caller passes the updated
 * value back in.
 */
package com.zalrolin.healthcall.healthcall.ui.views.login.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.SizeOption
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.fontSizeOptions

@Composable
fun CompactFontSizeSelector(
    value: Float,
    onUpdate: (SizeOption) -> Unit
) {
    // Menu visibility is local to this composable and kept across recompositions by remember; it
    // starts closed.
    val expanded = remember { mutableStateOf(false) }
    // Matches by exact Float equality. When no option equals value, it falls back to the third
    // entry, so fontSizeOptions must hold at least three items.
    val selectedLocale = fontSizeOptions.firstOrNull { it.value == value } ?: fontSizeOptions[2]

    // The Box gives the row and the DropdownMenu a shared parent, so the menu appears anchored to
    // the row.
    Box(contentAlignment = Alignment.TopStart) {
        Row(
            modifier = Modifier
                .clickable { expanded.value = true }
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
        ) {
            Text(
                text = stringResource(R.string.font_size_label) + " ",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            // Capped at 100dp and clipped to one line with an ellipsis, so a long option label
            // cannot widen the row.
            Text(
                text = selectedLocale.label,
                modifier = Modifier.widthIn(max = 100.dp),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
            Spacer(modifier = Modifier.width(4.dp))
            Icon(
                painter = painterResource(R.drawable.dropdown_arrow),
                contentDescription = "Select language",
                modifier = Modifier.size(24.dp)
            )
        }

        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false }
        ) {
            // Each option becomes one item whose click reports the option and then closes the
            // menu. Dismissing the menu without picking only closes it and never calls onUpdate.
            fontSizeOptions.forEach { locale ->
                DropdownMenuItem(
                    text = {
                        HealthcallTheme {
                            Text(locale.label)
                        }
                    },
                    onClick = {
                        onUpdate(locale)
                        expanded.value = false
                    }
                )
            }
        }
    }

}
