/*
 * Builds three idle-room cards about the room and its residents: a photo panel, a room number card
 * and a names card. The panel and the names card take the same residents list and flags. In both,
 * isDegraded overrides the list, so a degraded room shows placeholders even when residents are
 * present. isRoomActive only adds bed or absence details, and isCompactLayout only changes sizes
 * and the text style.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.idle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Resident

/**
 * Blue for names, the room number and icons in the normal state.
 */
private val IdleBlue = Color(0xFF00488A)
/**
 * Grey for labels, details and the error state of the room card.
 */
private val IdleGrey = Color(0xFF697386)
/**
 * Light background shared by all three cards.
 */
private val IdleCard = Color(0xFFF8F9FA)

/**
 * Left panel of the idle room: the residents' photos, at most two. A degraded room shows a grey
 * placeholder instead; with isRoomActive each photo gets the resident's bed below it.
 */
@Composable
fun TabletIdleResidentPanel(
    residents: List<Resident>,
    isRoomActive: Boolean,
    isDegraded: Boolean,
    isCompactLayout: Boolean,
    modifier: Modifier = Modifier
) {
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = IdleCard) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An empty list is treated like a degraded room, so the panel never shows an empty
            // column.
            if (isDegraded || residents.isEmpty()) {
                Icon(
                    painter = painterResource(R.drawable.user),
                    contentDescription = null,
                    modifier = Modifier.size(if (isCompactLayout) 96.dp else 140.dp),
                    tint = Color(0xFFC9D5E3)
                )
            } else {
                // The size is decided from the full list, e.g. three residents in a wide layout
                // give 140dp; only a single resident on a non-compact layout gets 220dp.
                val photoSize = if (isCompactLayout || residents.size > 1) 140.dp else 220.dp
                // At most two photos are shown, in list order; further residents are left out of
                // the panel but still listed in the names card.
                residents.take(2).forEach { resident ->
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The light circular background shows behind the photo while it loads or
                        // if it never loads.
                        AsyncImage(
                            model = resident.computedPhotoUrl,
                            contentDescription = "${resident.firstname} ${resident.lastname}",
                            modifier = Modifier
                                .size(photoSize)
                                .clip(CircleShape)
                                .background(Color(0xFFE6EEF7)),
                            contentScale = ContentScale.Crop
                        )
                        // A local lets the null check smart-cast bed for the Text below.
                        val bed = resident.bed
                        if (isRoomActive && bed != null) {
                            Text(text = bed, color = IdleGrey, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * The room number card; an error greys it.
 */
@Composable
fun TabletIdleRoomCard(
    roomNumber: String,
    hasError: Boolean,
    modifier: Modifier = Modifier
) {
    // hasError greys the icon and the number together; the label above them is always grey.
    val color = if (hasError) IdleGrey else IdleBlue
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = IdleCard) {
        Row(
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                painter = painterResource(R.drawable.house),
                contentDescription = null,
                modifier = Modifier.size(40.dp),
                tint = color
            )
            Spacer(modifier = Modifier.width(16.dp))
            Column {
                Text(
                    text = stringResource(R.string.tablet_room_number_label),
                    color = IdleGrey,
                    style = MaterialTheme.typography.titleMedium
                )
                // Uses the same room format string as ResidentInfoCard's room line.
                Text(
                    text = stringResource(R.string.tablet_actions_room_format, roomNumber),
                    color = color,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )
            }
        }
    }
}

/**
 * The residents' names, one line each; with isRoomActive the bed and an absence follow the name.
 * A degraded room shows "Informations indisponibles".
 */
@Composable
fun TabletIdleNameCard(
    residents: List<Resident>,
    isRoomActive: Boolean,
    isDegraded: Boolean,
    isCompactLayout: Boolean,
    modifier: Modifier = Modifier
) {
    // Compact layouts use the smaller titleLarge for names.
    val nameStyle = if (isCompactLayout) MaterialTheme.typography.titleLarge else MaterialTheme.typography.headlineSmall
    Surface(modifier = modifier, shape = RoundedCornerShape(16.dp), color = IdleCard) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A degraded room reports 0 residents whatever the list holds.
            Text(
                text = stringResource(R.string.tablet_action_residents_count, if (isDegraded) 0 else residents.size),
                color = IdleGrey,
                style = MaterialTheme.typography.titleMedium
            )
            if (isDegraded) {
                Text(text = "Informations indisponibles", color = IdleGrey, style = nameStyle)
            } else {
                // Every resident is listed, unlike the two-photo cap of the panel. details joins
                // the bed and an absence mark, e.g. bed "A" and absent give "A · absent(e)", while
                // a present resident without a bed gives an empty string.
                residents.forEach { resident ->
                    val details = listOfNotNull(
                        resident.bed,
                        "absent(e)".takeUnless { resident.isPresent }
                    ).joinToString(" · ")
                    // Bottom alignment lines up the smaller details text with the foot of the
                    // larger name.
                    Row(verticalAlignment = Alignment.Bottom) {
                        // Names are shown as stored, with no recasing, and are cut to one line.
                        Text(
                            text = "${resident.firstname} ${resident.lastname}",
                            color = IdleBlue,
                            fontWeight = FontWeight.SemiBold,
                            maxLines = 1,
                            style = nameStyle
                        )
                        // Details appear only in an active room and only when non-empty, which
                        // also drops the 12dp spacer.
                        if (isRoomActive && details.isNotEmpty()) {
                            Spacer(modifier = Modifier.width(12.dp))
                            Text(text = details, color = IdleGrey, style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}
