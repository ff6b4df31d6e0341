/*
 * Renders one TermElement as a bold heading above its body text in a full-width, left-aligned
 * column, reading only its heading and text fields.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.data.model.TermElement

@Composable
fun TermItem(
    term: TermElement
) {
    // spacedBy adds 8 dp only between the heading and the body, not before or after them.
    Column (
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Copies the theme's titleMedium but fixes colour and weight, so a theme colour change
        // does not reach the heading; the body below does the same with a lighter grey.
        Text(
            text = term.heading,
            style = MaterialTheme.typography.titleMedium.copy(
                color = Color(0xFF2C2C2C),
                fontWeight = FontWeight.Bold
            )
        )
        Text(
            text = term.text,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = Color(0xFF666666)
            )
        )
    }
}
