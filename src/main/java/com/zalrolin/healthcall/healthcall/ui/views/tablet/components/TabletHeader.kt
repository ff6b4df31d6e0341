/*
 * Draws the top bar of a tablet room screen: a clickable logo on the left, then a rounded panel
 * that lists the staff present and shows the room number, date and time. TabletHeader picks one
 * set of chrome colors from the requested tone. An active backup alert read from the composition
 * overrides that tone. It passes the colors to both private helpers, so the panel background and
 * all foreground text and icons change together. TabletHeaderPresentCollaborators handles the
 * empty, up-to-three and overflow cases. TabletHeaderInformation draws each icon-plus-label item.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Devices
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomChromeColors
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomVisualTone
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.chromeColors

/**
 * Lays out a fixed 72 dp row. The date and time strings are shown exactly as given, and the room
 * number is inserted through a formatted string resource.
 */
@Composable
fun TabletHeader(
    roomNumber: String,
    presentCollaborators: List<Collaborator>,
    dateTime: TabletDateTime,
    onHealthcallLogoClick: () -> Unit,
    showCollaborators: Boolean = true,
    tone: TabletRoomVisualTone = TabletRoomVisualTone.Normal,
    modifier: Modifier = Modifier
) {
    // An active backup alert forces the critical chrome regardless of the requested tone
    val backupAlertActive = LocalTabletBackupAlertActive.current
    val effectiveTone = if (backupAlertActive) TabletRoomVisualTone.Critical else tone
    // The colors come from the effective tone, so the backup-alert override also recolors every
    // child that receives these colors.
    val colors = effectiveTone.chromeColors()
    // In inspection mode, such as the preview below, the logo gets a white backing. At runtime its
    // background is transparent and whatever is behind the header shows through.
    val logoBackgroundColor = if (LocalInspectionMode.current) Color.White else Color.Transparent
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(72.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The logo is held in a fixed 174 by 46 dp box and scaled with Fit, so it keeps its aspect
        // ratio. The whole box is the tap target for the logo callback.
        Image(
            painter = painterResource(R.drawable.logo_healthcall_flat),
            contentDescription = null,
            modifier = Modifier
                .width(174.dp)
                .height(46.dp)
                .background(logoBackgroundColor)
                .clickable(onClick = onHealthcallLogoClick),
            contentScale = ContentScale.Fit
        )
        Spacer(modifier = Modifier.width(24.dp))
        // The weight takes all width left after the logo and the 24 dp spacer, and fillMaxHeight
        // makes the panel the full 72 dp tall.
        Surface(
            modifier = Modifier
                .fillMaxHeight()
                .weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = colors.background
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(start = 28.dp, end = 24.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // When the collaborators are hidden, the weighted spacer below still pushes the
                // information group to the right edge.
                if (showCollaborators) {
                    TabletHeaderPresentCollaborators(presentCollaborators, colors)
                }
                // This spacer absorbs the free width, which keeps the collaborators at the left of
                // the panel and the room, date and time at the right.
                Spacer(modifier = Modifier.weight(1f))
                Row(horizontalArrangement = Arrangement.spacedBy(36.dp), verticalAlignment = Alignment.Top) {
                    // The room label is built from a format string resource with roomNumber as its
                    // argument.
                    TabletHeaderInformation(
                        icon = R.drawable.house,
                        text = stringResource(R.string.tablet_actions_room_format, roomNumber),
                        color = colors.foreground
                    )
                    TabletHeaderInformation(
                        icon = R.drawable.calendar,
                        text = dateTime.date,
                        color = colors.foreground
                    )
                    TabletHeaderInformation(
                        icon = R.drawable.clock,
                        text = dateTime.time,
                        color = colors.foreground
                    )
                }
            }
        }
    }
}

@Composable
private fun TabletHeaderPresentCollaborators(
    list: List<Collaborator>,
    colors: TabletRoomChromeColors
) {
    // An empty list shows a placeholder icon and text, then returns early so the collaborator row
    // is never built.
    if (list.isEmpty()) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            Icon(painter = painterResource(R.drawable.message_circle_question), contentDescription = null, modifier = Modifier.size(24.dp), tint = colors.foreground)
            Spacer(modifier = Modifier.width(10.dp))
            Text("Aucun soignant présent", color = colors.foreground, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        }
        return
    }
    Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
        // At most three collaborators are shown; the rest are summarized as "+N"
        list.take(3).forEach { collaborator ->
            val words = collaborator.username.trim().split(Regex("\\s+"), limit = 2)
            val firstWord = words.firstOrNull().orEmpty()
            // This is empty when the name had only one word, and the second text line is then left
            // out.
            val remainingName = words.getOrNull(1).orEmpty()

            // The name style is the theme's titleMedium made 1 sp larger, so a 16 sp title becomes
            // 17 sp. It is computed again for each collaborator.
            val nameTextStyle = MaterialTheme.typography.titleMedium.copy(
                fontSize = (MaterialTheme.typography.titleMedium.fontSize.value + 1f).sp
            )
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // Coil loads the photo from urlPhoto asynchronously. The 42 dp image is clipped to
                // a circle and uses Crop, so non-square photos fill the circle.
                AsyncImage(
                    model = collaborator.urlPhoto,
                    contentDescription = null,
                    modifier = Modifier
                        .size(42.dp)
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Each name part is limited to one line, so a long part is cut off rather than
                    // making the header taller.
                    Text(text = firstWord, color = colors.foreground, fontWeight = FontWeight.SemiBold, maxLines = 1, style = nameTextStyle)
                    if (remainingName.isNotBlank()) {
                        Text(text = remainingName, color = colors.foreground, fontWeight = FontWeight.SemiBold, maxLines = 1, style = nameTextStyle)
                    }
                }
            }
        }
        // Only collaborators beyond the first three are counted. For example, four collaborators
        // give a "+1" badge, and three or fewer give no badge.
        if (list.size > 3) {
            Spacer(modifier = Modifier.width(8.dp))
            Surface(shape = CircleShape, color = colors.foreground) {
                // The badge shows white text on a circle filled with the tone's foreground color.
                Text(text = "+${list.size - 3}", modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/**
 * icon is a drawable resource id that is passed to painterResource, and the icon is tinted with
 * the same color as the label.
 */
@Composable
private fun TabletHeaderInformation(icon: Int, text: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Icon(painter = painterResource(icon), contentDescription = null, modifier = Modifier.size(28.dp), tint = color)
        Spacer(modifier = Modifier.width(6.dp))
        Text(text = text, color = color, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * The preview renders a 1280 by 150 dp tablet frame in the light theme. It uses the default Normal
 * tone and four collaborators, so both the names and the "+1" badge are visible.
 */
@Preview(showBackground = true, widthDp = 1280, heightDp = 150, device = Devices.TABLET)
@Composable
private fun TabletHeaderPreview() {
    HealthcallTheme(false) {
        TabletHeader(
            roomNumber = "110",
            presentCollaborators = listOf(
                Collaborator(id = "1", clientNumber = "110", personnelList = "", service = "Soins", username = "Alice Martin", fonction = "Aide soignante", sexe = "F", urlPhoto = "urlPhoto"),
                Collaborator(id = "2", clientNumber = "110", personnelList = "", service = "Soins", username = "Bruno Durand", fonction = "Infirmier", sexe = "M", urlPhoto = "url"),
                Collaborator(id = "3", clientNumber = "110", personnelList = "", service = "Soins", username = "Camille Bernard", fonction = "Médecin", sexe = "F", urlPhoto = "url"),
                Collaborator(id = "4", clientNumber = "110", personnelList = "", service = "Soins", username = "David Rossi", fonction = "ASH", sexe = "M", urlPhoto = "url")
            ),
            dateTime = TabletDateTime(date = "suissse 22/04/26", time = "15:54"),
            onHealthcallLogoClick = {}
        )
    }
}
