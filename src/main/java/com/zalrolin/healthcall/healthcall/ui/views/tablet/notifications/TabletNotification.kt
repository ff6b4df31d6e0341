/*
 * Draws one notification card for the tablet: an optional round photo, then the title and message
 * stacked in a column, then a close button. TabletNotificationContent supplies the texts and the
 * image URL. The card never hides itself; it only calls onDismiss, so the caller decides when the
 * card goes away.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * A card with the optional photo, the title and the message; the close button calls onDismiss.
 */
@Composable
fun TabletNotification(
    content: TabletNotificationContent,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The width can shrink with the caller's modifier but is capped at 460dp. The white surface,
    // 18dp corners and 8dp shadow lift it above the screen behind.
    Surface(
        modifier = modifier.widthIn(max = 460.dp),
        shape = RoundedCornerShape(18.dp),
        color = Color.White,
        shadowElevation = 8.dp
    ) {
        // The end padding is smaller than the start padding because the trailing IconButton
        // already adds space around its icon through its touch target.
        Row(
            modifier = Modifier.padding(start = 20.dp, top = 16.dp, bottom = 16.dp, end = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A null imageUrl skips both the photo and its spacer, so the text then starts right
            // after the 20dp padding.
            content.imageUrl?.let { imageUrl ->
                AsyncImage(
                    model = imageUrl,
                    contentDescription = null,
                    modifier = Modifier
                        .size(48.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(14.dp))
            }
            // weight with fill = false lets the column shrink to short text, which keeps the close
            // button right after it. It also caps long text at the space left, so the button is
            // never pushed off the card.
            Column(modifier = Modifier.weight(1f, fill = false)) {
                Text(
                    text = content.title,
                    color = Color(0xFF074987),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium
                )
                Text(
                    text = content.message,
                    color = Color(0xFF5D6875),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The button only forwards the tap. "Fermer" is the label that accessibility services
            // read for it.
            IconButton(onClick = onDismiss) {
                Icon(imageVector = Icons.Default.Close, contentDescription = "Fermer", tint = Color(0xFF2B3341))
            }
        }
    }
}
