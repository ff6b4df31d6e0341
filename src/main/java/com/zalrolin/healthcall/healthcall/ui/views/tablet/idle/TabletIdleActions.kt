/*
 * Draws the tablet idle screen's action buttons as a grid of cards, plus a centered loading
 * spinner. TabletIdleActionsGrid reads the height it is given, caps the list at one or two rows of
 * four, and passes each entry to TabletIdleActionCard. The card draws the icon, label, dimming and
 * count badge from the entry's button, and it sends taps back through onActionClick. The showCount
 * flag passes unchanged from the grid to every card. A preview shows the grid under the light
 * theme.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.idle

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.tabletActionIcon

/**
 * Compared against the grid's maxHeight. At 256dp or more, up to eight actions show. Below that,
 * only the first four show.
 */
private val MinimumTwoRowsHeight = 256.dp

@Composable
fun TabletIdleActionsGrid(
    actions: List<TabletActionAvailability>,
    showCount: Boolean,
    modifier: Modifier = Modifier,
    onActionClick: (TabletActionAvailability) -> Unit
) {
    // BoxWithConstraints exposes the incoming maxHeight. If the parent gives unbounded height,
    // maxHeight is infinite, so the two-row limit of eight applies.
    BoxWithConstraints(modifier = modifier) {
        // Two rows of four when there is enough height, otherwise a single row.
        val visibleActions = actions.take(
            if (maxHeight >= MinimumTwoRowsHeight) 8
            else 4
        )

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Splits the visible actions into rows of four. For example, six actions in a tall box
            // give rows of 4 and 2, and the two rows split the height equally through weight(1f).
            // An empty list draws no rows.
            visibleActions.chunked(4).forEach { rowActions ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    rowActions.forEach { availability ->
                        TabletIdleActionCard(
                            availability = availability,
                            showCount = showCount,
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxHeight(),
                            onClick = { onActionClick(availability) }
                        )
                    }
                    // Pads a short row with weighted spacers, so every card keeps a quarter of the
                    // row width. A row of 2 gets 2 spacers and does not stretch its cards to half
                    // width each.
                    repeat(4 - rowActions.size) {
                        Spacer(Modifier.weight(1f))
                    }
                }
            }
        }
    }
}

@Composable
private fun TabletIdleActionCard(
    availability: TabletActionAvailability,
    showCount: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    Box(
        modifier = modifier.graphicsLayer {
            // Disabled buttons are drawn at 45% opacity, and this covers the badge too. The card
            // also stops responding to taps, through the clickable below.
            alpha = if (availability.button.disabled) 0.45f else 1f
            clip = false
        },
        contentAlignment = Alignment.TopStart
    ) {
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = !availability.button.disabled, onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFFF8F9FA)
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Only the button with id "handling" gets the red-orange tint for both icon and
                // label. Every other id uses the blue that is also used by the badge and the
                // spinner.
                val contentColor = Color(
                    if (availability.button.id == "handling") 0xFFF45C48 else 0xFF00488A
                )
                // The icon is decorative, so its contentDescription is null. The label text below
                // carries the meaning.
                Icon(
                    painter = painterResource(tabletActionIcon(availability.button.id)),
                    contentDescription = null,
                    modifier = Modifier.size(40.dp),
                    tint = contentColor
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = availability.button.label,
                    color = contentColor,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }

        // The badge appears only when count is positive. A count of zero or less shows no circle
        // at all.
        if (availability.button.count > 0) {
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-8).dp, y = 8.dp)
                    .size(32.dp),
                shape = CircleShape,
                color = Color(0xFF00488A)
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // When showCount is false, the badge is still drawn, but as an empty blue
                    // circle. It marks that items are pending without showing how many.
                    if (showCount) {
                        Text(
                            text = availability.button.count.toString(),
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun TabletIdleLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The spinner uses the same blue as the default action tint, so the loading state matches
        // the grid it stands in for.
        CircularProgressIndicator(color = Color(0xFF00488A))
    }
}

@Preview
@Composable
private fun TabletIdleActionsGridPreview() {
    HealthcallTheme(darkTheme = false) {
        TabletIdleActionsPreviewContent.actionsGridPreview()
    }
}
