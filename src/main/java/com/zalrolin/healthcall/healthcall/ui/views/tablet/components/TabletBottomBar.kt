/*
 * Draws the bottom bar of the room screens with the background and foreground colours from the
 * tone's chromeColors. Its height is fixed at 56dp, so the bar keeps the same height whatever the
 * message length.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomVisualTone
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.chromeColors

/**
 * Bar at the bottom of the room screens, coloured like the header for the same tone. A null message
 * leaves the bar empty, at the same height.
 */
@Composable
fun TabletBottomBar(
    message: String?,
    tone: TabletRoomVisualTone,
    modifier: Modifier = Modifier
) {
    // Resolved from the tone on each composition, so a new tone recolours the bar and the text
    // together.
    val colors = tone.chromeColors()
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp),
        shape = RoundedCornerShape(18.dp),
        color = colors.background
    ) {
        Box(modifier = Modifier.padding(horizontal = 28.dp), contentAlignment = Alignment.Center) {
            // A null message leaves the padded Box empty; an empty string still composes a Text.
            if (message != null) {
                Text(
                    text = message,
                    color = colors.foreground,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
    }
}
