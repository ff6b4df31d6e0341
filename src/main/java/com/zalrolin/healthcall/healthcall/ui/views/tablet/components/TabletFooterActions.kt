/*
 * Lays out the two-button footer of the tablet task screens in one full-width row, with
 * SpaceBetween pushing back and next to opposite edges. Both buttons share the 64dp height and
 * 18dp corners. Labels, handlers and enabled flags come from the caller, and each enabled flag
 * affects only its own button.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

private val FooterBlue = Color(0xFF074987)

/**
 * Footer of the tablet task screens: back on the left, the next or validating step on the right.
 */
@Composable
fun TabletFooterActions(
    backLabel: String,
    onBack: () -> Unit,
    nextLabel: String,
    onNext: () -> Unit,
    enabledBack: Boolean = true,
    enabledNext: Boolean = true,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The back label sets its colour explicitly, so it stays FooterBlue even when enabledBack
        // is false.
        OutlinedButton(
            onClick = onBack,
            enabled = enabledBack,
            modifier = Modifier.height(64.dp),
            shape = RoundedCornerShape(18.dp)
        ) {
            Text(
                text = backLabel,
                color = FooterBlue,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
        // Only the enabled colours are overridden; when enabledNext is false, the Material
        // defaults for disabled buttons apply.
        Button(
            onClick = onNext,
            enabled = enabledNext,
            modifier = Modifier.height(64.dp),
            shape = RoundedCornerShape(18.dp),
            colors = ButtonDefaults.buttonColors(containerColor = FooterBlue, contentColor = Color.White)
        ) {
            // No colour is set here, so the label takes the button's content colour: white when
            // enabled, the disabled default otherwise.
            Text(
                text = nextLabel,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 16.dp)
            )
        }
    }
}
