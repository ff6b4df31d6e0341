/*
 * Offers one button per entry of fontSizeOptions as a text-size picker. Each button previews its
 * size with an "A" and names it with a label taken by position. The button whose value equals
 * state is outlined thicker in the primary colour. The choice is only reported through onSelect;
 * the caller stores it and passes it back as state.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.SizeOption
import com.zalrolin.healthcall.healthcall.utils.fontSizeOptions

/**
 * Un bouton par taille de texte de fontSizeOptions, le « A » dessiné à sa taille ; celui dont la
 * valeur vaut state est encadré en couleur primaire. Le choix est rendu par onSelect.
 */
@Composable
fun SizeSelector(state: Float, onSelect: (SizeOption) -> Unit) {
    // Les libellés suivent l'ordre de fontSizeOptions, du plus petit au plus grand.
    val labels = listOf(
        R.string.tiny_size_option, R.string.little_size_option, R.string.medium_size_option,
        R.string.big_size_option, R.string.very_big_size_option
    )
    // Each button has weight(1f) with 4 dp gaps, so all buttons share the row width equally
    // whatever their count.
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        // labels is read by position, so fontSizeOptions must not have more than five entries, or
        // labels[index] throws.
        fontSizeOptions.forEachIndexed { index, option ->
            val selected = option.value == state
            // Selection uses exact Float equality with state; a state that matches no option
            // leaves every button with the 1 dp outline colour.
            OutlinedButton(
                onClick = { onSelect(option) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(8.dp),
                border = BorderStroke(
                    if (selected) 2.dp else 1.dp,
                    if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
                ),
                contentPadding = PaddingValues(4.dp)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // option.size drives the glyph while the label stays at 10 sp, so the row
                    // previews each size side by side.
                    Text("A", fontSize = option.size.sp)
                    // maxLines = 1 keeps every label on one line, so a long label is cut instead
                    // of making the buttons differ in height.
                    Text(
                        stringResource(labels[index]),
                        fontSize = 10.sp,
                        maxLines = 1,
                        modifier = Modifier.padding(top = 2.dp)
                    )
                }
            }
        }
    }
}
