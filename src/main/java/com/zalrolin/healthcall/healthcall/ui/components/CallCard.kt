/*
 * Draws one call as a clickable Material card whose background switches to the error container
 * colour when the call is sensitive. The call's entities are split by type. Residents, or the
 * caller-supplied list, come first as tappable tiny cards. Every entity that is neither a resident
 * nor a collaborator comes next, then a divider whenever either group has content. A final section
 * lists collaborators, the room and place text, the start time and duration tinted by the delay
 * colour, a status pill, and any extra content from the caller. Two previews render it with sample
 * calls.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.callMock
import com.zalrolin.healthcall.healthcall.data.datasource.doorCallMock
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.duration
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.extensions.topBorder
import java.time.format.DateTimeFormatter

/**
 * `list` replaces only the resident group; the other-entity and collaborator groups always come
 * from `call.entityList`. `content` runs inside the last column after the status row, so it shares
 * that column's 16 dp padding.
 */
@Composable
fun CallCard(
    call: Call,
    onCardClick: () -> Unit,
    onResidentClick: (Entity) -> Unit,
    list: List<Entity>? = null,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Because the theme is applied here, the card is styled by HealthcallTheme even when its
    // caller provides no theme.
    HealthcallTheme {
        Card(
            onClick = onCardClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 0.dp, vertical = 8.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (call.sensitive)
                    MaterialTheme.colorScheme.errorContainer
                else
                    MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(defaultElevation = 6.dp)
        ) {
            Column {
                // Only null falls back to filtering the call's residents; an empty list passed in
                // is kept, so it hides the resident group.
                val residents =
                    list ?: call.entityList.filter { entity -> entity.type == EntityType.RESIDENT }
                // Collaborators are excluded because they get their own section at the bottom. Per
                // the preview below, a door alert's entity lands in this group.
                val others = call.entityList.filter { entity ->
                    entity.type != EntityType.RESIDENT
                            && entity.type != EntityType.COLLABORATOR
                }

                if (residents.isNotEmpty()) {
                    Column(
                        modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement
                            .spacedBy(12.dp)
                    ) {
                        // Each card's click is wrapped so `onResidentClick` receives the entity
                        // that card was drawn for.
                        residents.forEach { entity ->
                            ResidentTinyCard(
                                entity = entity, onClick = {
                                    onResidentClick(entity)
                                }
                            )
                        }
                    }
                }
                if (others.isNotEmpty())
                    Column(
                        modifier = Modifier.padding(
                            horizontal = 16.dp,
                            vertical = 16.dp
                        ), verticalArrangement = Arrangement
                            .spacedBy(12.dp)
                    ) {
                        others.forEach { entity ->
                            ResidentTinyCard(
                                entity = entity, onClick = {

                                }
                            )
                        }
                    }
                // The divider block is emitted only when at least one upper group is non-empty.
                // With both empty, nothing is emitted here and the bottom section follows
                // directly.
                if (others.isEmpty() && residents.isEmpty()) {
                    Modifier.padding(
                        start = 0.dp,
                        top = 4.dp,
                        end = 0.dp,
                        bottom = 4.dp
                    )
                } else {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .padding(
                                top = 0.dp,
                                bottom = 0.dp
                            ),
                        verticalArrangement = Arrangement.Top
                    ) {


                        // This Spacer has no height of its own, so what shows is whatever
                        // `topBorder` draws at 1 dp in the outline colour across the full width.
                        Spacer(
                            modifier = Modifier
                                .fillMaxWidth()
                                .topBorder(
                                    1.dp,
                                    color = MaterialTheme.colorScheme.outline
                                )
                        )

                    }
                }
                Column(
                    modifier = Modifier.padding(
                        16.dp
                    ), verticalArrangement = Arrangement.Top
                ) {
                    // Collaborators are listed in the order of `entityList`, with no spacing
                    // between them and a click handler that does nothing.
                    val collaborators = call.entityList.filter { entity ->
                        entity.type == EntityType.COLLABORATOR
                    }
                    collaborators.forEach { collaborator ->
                        CollaboratorTinyCard(entity = collaborator, onClick = {})
                    }
                    Spacer(Modifier.height(4.dp))
                    // When `roomType` is blank, the template starts with a space, which `trim`
                    // removes. For example, roomType "Room" and roomNumber "12" give "Room 12",
                    // while an empty roomType with roomNumber "12" gives "12".
                    val roomText = "${call.roomType} ${call.roomNumber}".trim()
                    val placeText = call.place.trim()

                    // Show room and place together, or whichever one is present
                    val addressText = when {
                        // For example, "Room 12" and "Wing B" give "Room 12 - Wing B". When both
                        // are empty the result is null and no address Text is drawn.
                        roomText.isEmpty() && placeText.isNotEmpty() -> placeText
                        roomText.isNotEmpty() && placeText.isEmpty() -> roomText
                        roomText.isNotEmpty() && placeText.isNotEmpty() -> "$roomText - $placeText"
                        else -> null
                    }

                    if (addressText != null) {
                        Text(
                            text = addressText,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 16.sp
                        )
                    }



                    Spacer(Modifier.height(0.dp))

                    // SpaceBetween pushes the time group to the start and the status pill to the
                    // end of the full-width row.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // `android.graphics.Color.parseColor` accepts strings such as "#RRGGBB" or
                        // "#AARRGGBB" and throws IllegalArgumentException on anything it cannot
                        // parse. So `delayColor` and `statusColor` must hold parseable colour
                        // strings. Both are parsed again on every recomposition.
                        val delayColor = Color(android.graphics.Color.parseColor(call.delayColor))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The icons and both texts share `delayColor`, so the whole time group
                            // changes colour together.
                            Icon(
                                painter = painterResource(id = R.drawable.clock),
                                contentDescription = "Clock",
                                modifier = Modifier
                                    .padding(end = 2.dp)
                                    .size(16.dp),
                                tint = delayColor
                            )
                            // The pattern "HH:mm" gives a 24-hour clock, for example 14:05.
                            // `format` throws if `startTime` carries no hour or minute field.
                            Text(
                                text = call.startTime.format(DateTimeFormatter.ofPattern("HH:mm")),
                                color = delayColor,
                                fontSize = 14.sp
                            )

                            Spacer(Modifier.width(8.dp))
                            Icon(
                                painter = painterResource(id = R.drawable.timer),
                                contentDescription = "Timer",
                                modifier = Modifier
                                    .padding(end = 2.dp)
                                    .size(16.dp),
                                tint = delayColor
                            )

                            Text(
                                text = "${call.duration.toMinutes()} min.",
                                color = delayColor,
                                fontSize = 14.sp
                            )
                        }
                        // The background is applied before the padding, so the rounded status
                        // colour also fills the 12 by 6 dp padded area around the text. The theme
                        // background colour is used for the label on top of it.
                        Text(
                            text = call.statusName,
                            modifier = Modifier
                                .background(
                                    Color(
                                        android.graphics.Color.parseColor(
                                            call.statusColor
                                        )
                                    ), shape = RoundedCornerShape(16.dp)
                                )
                                .padding(horizontal = 12.dp, vertical = 6.dp),
                            color = MaterialTheme.colorScheme.background,
                            fontSize = 14.sp
                        )
                    }
                    content()
                }
            }
        }
    }
}

/**
 * Renders the card on a white canvas using the `callMock` sample, through
 * `CallCardPreviewContent`.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun CallCardPreview() {
    HealthcallTheme {
        CallCardPreviewContent()
    }
}

/**
 * The same white-canvas preview, built from the door alert sample.
 */
@Preview(showBackground = true, backgroundColor = 0xFFFFFFFF)
@Composable
fun DoorCallCardPreview() {
    HealthcallTheme {
        DoorCallCardPreviewContent()
    }
}

/**
 * Appel de démonstration (résidents cliquables) ; les clics ne font rien.
 */
@Composable
private fun CallCardPreviewContent() {
    CallCard(call = callMock, onCardClick = {}, onResidentClick = {})
}

/**
 * Alerte de porte : son entité n'est ni résident ni collaborateur.
 */
@Composable
private fun DoorCallCardPreviewContent() {
    // Here the only entity falls into the other-entities group. The resident section is then
    // skipped unless `doorCallMock` also holds residents.
    CallCard(call = doorCallMock, onCardClick = {}, onResidentClick = {})
}
