/*
 * Draws the idle screen's presence card, choosing exactly one of three contents inside a centred
 * column. The error check comes first, then the empty list, then the collaborators, so an error
 * hides collaborators even when some are present. hasEmptyState only matters for the empty list.
 * The card's size comes from the caller's modifier, because the content fills it.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.idle

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Collaborator

/**
 * The present collaborators, photo and name, at most three. An error replaces them with its
 * message; with nobody present, hasEmptyState shows the "nobody present" line, otherwise the card
 * stays empty.
 */
@Composable
fun TabletIdlePresenceCard(
    collaborators: List<Collaborator>,
    hasEmptyState: Boolean,
    error: String?,
    modifier: Modifier = Modifier
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = Color(0xFFF8F9FA)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.Center
        ) {
            when {
                // Any non-null error, even an empty one, shows this fixed line; the error string
                // itself is not displayed.
                error != null -> Text(
                    text = "Présence indisponible",
                    color = Color(0xFF697386),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge
                )

                // With no collaborators and hasEmptyState false, this branch composes nothing and
                // the card stays blank.
                collaborators.isEmpty() -> if (hasEmptyState) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The question icon and the placeholder text share the same blue.
                        Icon(
                            painter = painterResource(R.drawable.message_circle_question),
                            contentDescription = null,
                            modifier = Modifier.size(32.dp),
                            tint = Color(0xFF00488A)
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Text(
                            text = stringResource(R.string.tablet_actions_presence_placeholder),
                            color = Color(0xFF00488A),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleLarge
                        )
                    }
                }

                else -> Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    // take(3) keeps the list order, e.g. five collaborators show the first three;
                    // the row neither scrolls nor wraps.
                    collaborators.take(3).forEach { collaborator ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The photo is cropped to a 56dp circle; without a loaded image the
                            // space stays empty.
                            AsyncImage(
                                model = collaborator.urlPhoto,
                                contentDescription = null,
                                modifier = Modifier
                                    .size(56.dp)
                                    .clip(CircleShape),
                                contentScale = ContentScale.Crop
                            )
                            Spacer(modifier = Modifier.width(10.dp))
                            Column {
                                // The name and the function are each held to a single line.
                                Text(
                                    text = collaborator.username,
                                    color = Color(0xFF00488A),
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                // fonction is shown in the supporting grey under the name.
                                Text(
                                    text = collaborator.fonction,
                                    color = Color(0xFF697386),
                                    maxLines = 1,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
