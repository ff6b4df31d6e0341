/*
 * Builds a white card describing one resident for the tablet task screens. The shown name is
 * derived from firstname and lastname, optionally re-cased, and the initials come from their first
 * letters. Both feed a header row of avatar and name. Under it, the room line and any optional
 * lines are stacked in a fixed order with 6dp spacing.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Resident

private val ResidentInfoBlue = Color(0xFF074987)
private val ResidentInfoSupportingText = Color(0xFF5D6875)

/**
 * The resident of a task screen: photo over its initials, name, room and bed, then the optional
 * lines (subtitle, client name, training). Condensed drops the room line and tightens the padding.
 */
@Composable
fun ResidentInfoCard(
    resident: Resident,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    clientName: String? = null,
    training: String = "",
    condensed: Boolean = false,
    initialsSize: Dp = 64.dp,
    fullNameTextSize: TextUnit = 22.sp,
    applyNameCapitalization: Boolean = false
) {
    // trim drops the separating space when a part is empty, e.g. "" and "DUPONT" give "DUPONT".
    val fullName = "${resident.firstname} ${resident.lastname}".trim().let { name ->
        if (applyNameCapitalization) {
            // Each space-separated word is lowercased and then its first letter uppercased, e.g.
            // "jean-paul DUPONT" becomes "Jean-paul Dupont"; hyphens are not word breaks.
            name.split(" ").joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.uppercase() } }
        } else {
            name
        }
    }
    // firstOrNull skips an empty name, so "Jean" and "" give "J", and two empty names give an
    // empty string.
    val initials = listOf(resident.firstname, resident.lastname)
        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
        .joinToString("")
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = Color.White
    ) {
        Column(
            modifier = Modifier.padding(if (condensed) 16.dp else 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The avatar follows initialsSize and the name follows fullNameTextSize, so callers
            // scale the header through these two parameters.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(initialsSize)
                        .clip(CircleShape)
                        .background(Color(0xFFE6EEF7)),
                    contentAlignment = Alignment.Center
                ) {
                    Text(text = initials, color = ResidentInfoBlue, fontWeight = FontWeight.Bold)
                    // Drawn after the initials in the same Box, so a loaded photo covers them;
                    // until the photo paints, the initials show.
                    AsyncImage(
                        model = resident.computedPhotoUrl,
                        contentDescription = null,
                        modifier = Modifier.size(initialsSize),
                        contentScale = ContentScale.Crop
                    )
                }
                Spacer(modifier = Modifier.width(14.dp))
                Text(
                    text = fullName,
                    color = ResidentInfoBlue,
                    fontSize = fullNameTextSize,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 2
                )
            }
            if (!condensed) {
                // The room line exists only when not condensed; a non-null bed is appended after a
                // middle dot.
                val room = stringResource(R.string.tablet_actions_room_format, resident.room)
                Text(
                    text = resident.bed?.let { "$room · $it" } ?: room,
                    color = ResidentInfoSupportingText,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
            // The order is subtitle, client name, training. A null subtitle or clientName and a
            // blank training are dropped, but an empty non-null subtitle still produces an empty
            // line.
            listOfNotNull(subtitle, clientName, training.takeIf { it.isNotBlank() }).forEach { line ->
                Text(text = line, color = ResidentInfoSupportingText, style = MaterialTheme.typography.bodyLarge)
            }
        }
    }
}
