/*
 * Draws the tablet action grid and the states shown in its place. TabletActionPage splits a page's
 * actions into rows of four. It hands each action to TabletActionCard with flags computed from the
 * caller's id sets. The card turns those flags into colours, a loader or an icon, and a count
 * badge, and it reports taps back through onActionClick with the original availability. The
 * loading, empty and error composables fill the same area when no actions can be shown, and
 * TabletPageIndicators draws one dot per pager page.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.actions

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability

/**
 * Shared blue for icons, labels, badges, spinners and page dots, and the fallback colour of
 * parseActionColor.
 */
private val ActionBlue = Color(0xFF00488A)
/**
 * Content colour of accent cards that are neither alert nor active.
 */
private val ActionAccent = Color(0xFFF45C48)
/**
 * Background of alert cards; it outranks every other state.
 */
private val ActionAlert = Color(0xFFF95A4B)

/**
 * One pager page: up to eight actions in two rows of four. Ids in alertActionIds are drawn in the
 * alert colour, ids in activeActionIds in their button's active colour, ids in pendingActionIds show
 * a loader and take no tap, ids in accentActionIds use the accent colour. Disabled actions stay
 * tappable so the caller can tell why they are disabled.
 */
@Composable
fun TabletActionPage(
    actions: List<TabletActionAvailability>,
    showCount: Boolean,
    alertActionIds: Set<String>,
    activeActionIds: Set<String>,
    pendingActionIds: Set<String>,
    accentActionIds: Set<String>,
    onActionClick: (TabletActionAvailability) -> Unit
) {
    // Each row below takes weight 1f, so the rows split the height left after the 16dp gaps
    // equally; with two rows each gets half.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // chunked keeps the order and leaves the remainder in the last row, e.g. 6 actions give
        // rows of 4 and 2; an empty list gives no rows at all.
        actions.chunked(4).forEach { rowActions ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                rowActions.forEach { availability ->
                    val id = availability.button.id
                    // One id may sit in several sets at once; the card resolves the precedence, so
                    // these membership tests stay independent of each other.
                    TabletActionCard(
                        availability = availability,
                        showCount = showCount,
                        isAlert = id in alertActionIds,
                        isActive = id in activeActionIds,
                        isPending = id in pendingActionIds,
                        isAccent = id in accentActionIds,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                        onClick = { onActionClick(availability) }
                    )
                }
                // A short row keeps its cards at a quarter of the width.
                repeat(4 - rowActions.size) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
        // A page with one row keeps the row at half height.
        if (actions.size <= 4) {
            Spacer(Modifier.weight(1f))
        }
    }
}

/**
 * Renders one tile. The background goes to alert first, then active, then the plain colour. The
 * content colour goes to alert or active (white) first, then accent, then blue. For example, a
 * card that is both alert and accent gets the alert background with white content, because accent
 * only matters on a plain card.
 */
@Composable
private fun TabletActionCard(
    availability: TabletActionAvailability,
    showCount: Boolean,
    isAlert: Boolean,
    isActive: Boolean,
    isPending: Boolean,
    isAccent: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val button = availability.button
    // Parsed on every composition even when the card is not active; a malformed hex falls back to
    // the shared blue.
    val activeColor = parseActionColor(button.activeColor)
    val background = when {
        isAlert -> ActionAlert
        isActive -> activeColor
        else -> Color(0xFFF8F9FA)
    }
    val contentColor = when {
        isAlert || isActive -> Color.White
        isAccent -> ActionAccent
        else -> ActionBlue
    }
    // The alpha is set on the outer Box, so the badge fades together with the tile.
    Box(modifier = modifier.alpha(if (button.disabled) 0.45f else 1f)) {
        // The tile Surface fills the Box so the badge can be layered over its top-end corner.
        Surface(
            modifier = Modifier
                .fillMaxSize()
                .clickable(enabled = !isPending, onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            color = background
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 16.dp, vertical = 20.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The loader and the icon share the 48dp size and contentColor, so switching to
                // pending does not move the label.
                if (isPending) {
                    CircularProgressIndicator(modifier = Modifier.size(48.dp), color = contentColor)
                } else {
                    // The drawable is looked up by tabletActionIcon from the button id;
                    // contentDescription is null, leaving the label as the tile's only text.
                    Icon(
                        painter = painterResource(tabletActionIcon(button.id)),
                        contentDescription = null,
                        modifier = Modifier.size(48.dp),
                        tint = contentColor
                    )
                }
                Spacer(Modifier.height(12.dp))
                // Labels longer than two lines are cut after the second line.
                Text(
                    text = button.label,
                    color = contentColor,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleMedium
                )
            }
        }
        // The badge shows a positive count; without showCount it is an empty circle.
        if (button.count > 0) {
            // The badge colours invert on coloured tiles: a white disc with blue digits over alert
            // or active, a blue disc with white digits otherwise.
            Surface(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = (-8).dp, y = 8.dp)
                    .size(32.dp),
                shape = CircleShape,
                color = if (isAlert || isActive) Color.White else ActionBlue
            ) {
                Box(contentAlignment = Alignment.Center) {
                    if (showCount) {
                        Text(
                            text = button.count.toString(),
                            color = if (isAlert || isActive) ActionBlue else Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                }
            }
        }
    }
}

/**
 * "#RRGGBB" or "#AARRGGBB"; anything else gives the default blue.
 */
private fun parseActionColor(hex: String): Color =
    runCatching { Color(android.graphics.Color.parseColor(hex)) }.getOrDefault(ActionBlue)

/**
 * Centred blue spinner while actions load; it fills the width, and its height comes from the
 * caller's modifier.
 */
@Composable
fun TabletActionsLoading(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(color = ActionBlue)
    }
}

/**
 * Fixed French message for a room with no actions, centred across the full width.
 */
@Composable
fun TabletActionsEmpty(modifier: Modifier = Modifier) {
    Box(modifier = modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Text(
            text = "Aucune action disponible pour cette chambre.",
            color = ActionBlue,
            style = MaterialTheme.typography.titleLarge
        )
    }
}

/**
 * Shows the caller's message as given, then a retry button whose content is the shared lambda from
 * TabletActionGridContent; tapping it only calls onRetry.
 */
@Composable
fun TabletActionsError(
    message: String,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = message,
            color = ActionBlue,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge
        )
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry, content = TabletActionGridContent.retryButtonText)
    }
}

/**
 * One dot per page; the current one is filled.
 */
@Composable
fun TabletPageIndicators(count: Int, current: Int) {
    // Dots are numbered from 0 and matched to current by equality, e.g. count 3 with current 1
    // fills the middle dot. A current outside 0 until count fills none, and count 0 draws an empty
    // row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally)
    ) {
        repeat(count) { page ->
            Box(
                modifier = Modifier
                    .size(12.dp)
                    .background(
                        color = if (page == current) ActionBlue else Color(0xFFC9D5E3),
                        shape = CircleShape
                    )
            )
        }
    }
}
