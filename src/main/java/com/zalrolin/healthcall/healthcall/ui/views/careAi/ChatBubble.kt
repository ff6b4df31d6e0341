/*
 * Renders one chat message as a rounded card, pushed to the right edge for the user and to the
 * left for the assistant. The card shows either text or an image loaded asynchronously from a Uri,
 * then a timestamp row. For assistant text messages, a play icon in that row hands the message
 * text to the optional onMessageClick callback; no other part of the bubble reacts to taps. The
 * four previews below cover each pairing of sender and content type.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R

/**
 * message.isFromUser drives the alignment, card color, text color, timestamp color and timestamp
 * layout. When onMessageClick is left null, the play button is still drawn for assistant text, but
 * the safe call makes a tap do nothing.
 */
@Composable
fun ChatBubble(
    message: ChatMessage,
    onMessageClick: ((String) -> Unit)? = null
) {
    val bubbleAlignment = if (message.isFromUser) Alignment.CenterEnd else Alignment.CenterStart
    // User timestamps use a fixed light gray because they sit on the primary-colored card.
    // Assistant timestamps use onSurface at 60% alpha, so they read dimmer than the message body.
    val timestampColor = if (message.isFromUser) Color.LightGray else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    // The Box fills the width so that contentAlignment can move the card to either edge, while the
    // card itself only wraps its content.
    Box(modifier = Modifier.fillMaxWidth(), contentAlignment = bubbleAlignment) {
        Card(
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = if (message.isFromUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.background)
        ) {
            Column(modifier = Modifier.padding(12.dp)) {
                when (val content = message.content) {
                    is ChatContent.TextMessage -> {
                        Text(text = content.message, color = if (message.isFromUser) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurface)
                    }
                    is ChatContent.ImageMessage -> {
                        // The image always takes the full card width at a fixed 200dp height. Crop
                        // scales it to fill that area and trims any overflow, and the gray rounded
                        // background shows wherever no image has been drawn.
                        AsyncImage(model = content.imageUri, contentDescription = stringResource(id = R.string.image_content_description), modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Gray, RoundedCornerShape(8.dp))
                            .height(200.dp), contentScale = ContentScale.Crop)
                    }
                }
                Spacer(modifier = Modifier.height(4.dp))
                // In the assistant branch, the weighted timestamp takes the leftover width and
                // pushes the play button to the end. In the user branch, a weighted Spacer takes
                // that width instead, so the time sits at the right.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceAround) {
                    // A timestamp that is empty or only whitespace shows no time.
                    val timeText = message.timestamp
                    if (!message.isFromUser) {
                        Text(
                            text = timeText,
                            modifier = Modifier.weight(1f),
                            color = timestampColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                        // For assistant messages, pass the click up to the caller
                        if (message.content is ChatContent.TextMessage) {
                            // The text is read from the message when the button is tapped and
                            // passed up unchanged. The 20dp height keeps the button from making
                            // the timestamp row taller.
                            IconButton(onClick = {
                                val text = message.content.message
                                onMessageClick?.invoke(text)
                            }, modifier = Modifier.height(20.dp)) {
                                // With a null contentDescription, accessibility services get no
                                // label for this button.
                                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = MaterialTheme.colorScheme.onSurface, modifier = Modifier.fillMaxSize())
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.weight(1f))
                        Text(text = timeText, color = timestampColor, style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}

@Preview(showBackground = true)
@Composable
fun Preview_UserTextBubble() {
    // User bubbles never show the play button, so no callback is passed here.
    ChatBubble(ChatMessage(content = ChatContent.TextMessage("Hello, this is a user message."), isFromUser = true, timestamp = "10:12"))
}

@Preview(showBackground = true)
@Composable
fun Preview_AssistantTextBubble() {
    ChatBubble(ChatMessage(content = ChatContent.TextMessage("Hello, this is an assistant answer."), isFromUser = false, timestamp = "10:13"), onMessageClick = { /* preview: no-op */ })
}

@Preview(showBackground = true)
@Composable
fun Preview_UserImageBubble() {
    val uri = Uri.parse("https://picsum.photos/400")
    ChatBubble(ChatMessage(content = ChatContent.ImageMessage(uri), isFromUser = true, timestamp = "10:14"))
}

@Preview(showBackground = true)
@Composable
fun Preview_AssistantImageBubble() {
    val uri = Uri.parse("https://picsum.photos/500")
    // Even with a callback supplied, an assistant image gets no play button, because only text
    // content shows one.
    ChatBubble(ChatMessage(content = ChatContent.ImageMessage(uri), isFromUser = false, timestamp = "10:15"), onMessageClick = { /* preview: no-op */ })
}
