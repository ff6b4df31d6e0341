/*
 * Draws one resident as a clickable Material card with a circular avatar, the name, a room and bed
 * line and, in the full layout only, a scrolling row of icons with badges that count care and
 * technical notifications. A click starts ActionActivity with the resident's entity form. A
 * resident marked absent or disabled gets a grayscale photo, a corner badge and faded text, unless
 * highlighted is set. The compact flag shrinks padding, sizes and fonts and drops the notification
 * row. Each preview calls SharedPreferenceHelper.init with the preview context before drawing its
 * variant.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.capitalize
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.intl.Locale
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.datasource.mockResidentAbsent
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.CareCategory
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.ResidentStatus
import com.zalrolin.healthcall.healthcall.data.model.TechCategory
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import com.zalrolin.healthcall.healthcall.ui.views.action.ActionActivity

/**
 * compact picks the smaller of each paired size and skips the notification row. highlighted turns
 * off the absent and disabled styling, so an alert resident looks like a present one.
 */
@Composable
fun ResidentCard(resident: Resident, compact: Boolean = false, highlighted: Boolean = false) {
    // True in the IDE preview, where the avatar comes from a bundled drawable and not from the
    // resident's photo URL.
    val isPreview = LocalInspectionMode.current
    val backgroundColor = MaterialTheme.colorScheme.background
    val context = LocalContext.current

    // remember keeps the user read on the first composition, so later recompositions of this card
    // reuse that same value.
    val user: User? = remember { UserManager.user }
    // With no user, or no techTaskActions, this falls back to true, so technical badges are shown
    // by default.
    val techSee = user?.techTaskActions?.see ?: true

    val fontScale by ThemePreferences.fontScale.collectAsState(initial = 1f)

    // ABSENT and DISABLED share one look. Every later styling branch checks this flag together
    // with highlighted.
    val isSecurityAlerts = resident.status == ResidentStatus.ABSENT || resident.status == ResidentStatus.DISABLED

    // The vertical padding and the elevation are each 2 dp when compact and 4 dp otherwise.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = if (compact) 2.dp else 4.dp),
        colors = CardDefaults.cardColors(containerColor = backgroundColor),
        elevation = CardDefaults.cardElevation(if (compact) 2.dp else 4.dp),
        onClick = { ActionActivity.startActivity(context, resident.toEntity(), "card clicked") }

    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(if (compact) 8.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A square slot, 40 dp compact or 70 dp full. The photo fills it and the badge sits
            // over its lower right corner.
            Box(modifier = Modifier.size(if (compact) 40.dp else 70.dp)) {
                // Filtre de désaturation si absent (sauf highlighted)
                val absentColorFilter = if (!highlighted && isSecurityAlerts) {
                    // Saturation 0 turns the photo to grayscale. A null filter leaves its colors
                    // as they are.
                    val matrix = ColorMatrix()
                    matrix.setToSaturation(0f)
                    ColorFilter.colorMatrix(matrix)
                } else null

                // Crop with a circle clip keeps non-square photos round without stretching them.
                AsyncImage(
                    model = if (isPreview) R.drawable.preview_avatar else resident.computedPhotoUrl,
                    contentDescription = "Photo de profil de ${resident.firstname} ${resident.lastname}",
                    modifier = Modifier
                        .fillMaxSize()
                        .clip(CircleShape),
                    contentScale = ContentScale.Crop,
                    colorFilter = absentColorFilter
                )
                // Badge alerte si absent
                if (!highlighted && isSecurityAlerts) {
                    // A white circle, 24 or 36 dp, placed in the bottom end corner of the slot,
                    // holding an 12 or 18 dp icon. The icon has no content description, so screen
                    // readers skip it.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.BottomEnd)
                            .padding(0.dp)
                            .size(if (compact) 24.dp else 36.dp),
                        shape = CircleShape,
                        color = Color.White,
                        shadowElevation = if (compact) 1.dp else 2.dp
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Icon(
                                painter = painterResource(id = R.drawable.user_round_x),
                                contentDescription = null,
                                modifier = Modifier.size(if (compact) 12.dp else 18.dp),
                                tint = MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }
            }

            Column(
                verticalArrangement = Arrangement.Bottom,
                horizontalAlignment = Alignment.Start
            ) {
                // An alert resident's name drops to 85% opacity.
                Text(
                    "${resident.firstname} ${resident.lastname}",
                    color = MaterialTheme.colorScheme.onSurface.copy(
                        alpha = if (!highlighted && isSecurityAlerts) 0.85f else 1f
                    ),
                    fontSize = if (compact) 18.sp else 20.sp,
                    fontWeight = FontWeight.Medium,
                )

                // "unspecified" is the only bed value that hides the bed part. For room 12 and bed
                // "a" this line reads as the capitalized room label, then "12 - A".
                if (resident.bed != "unspecified") {
                    Text(
                        "${stringResource(R.string.room).capitalize(Locale.current)} ${resident.room} - ${resident.bed?.capitalize(Locale.current) ?: ""}",
                        color = Color.Gray.copy(alpha = if (!highlighted && isSecurityAlerts) 0.75f else 1f),
                        fontSize = if (compact) 12.sp else 14.sp,
                    )
                } else {
                    // Same style as the line above, but shows the room number alone.
                    Text(
                        "${stringResource(R.string.room).capitalize(Locale.current)} ${resident.room}",
                        color = Color.Gray.copy(alpha = if (!highlighted && isSecurityAlerts) 0.75f else 1f),
                        fontSize = if (compact) 12.sp else 14.sp,
                    )
                }

                // The care and tech badge lists are only built for the full layout.
                if (!compact) {
                    // --- LIGNE 1 : Soins ---
                    val completedActions = buildList<Triple<ImageVector, Int, String>> {
                        // Walks the categories in their enum order. A missing map or a missing
                        // category counts as 0, and zero counts add no badge. A map of only a
                        // count of 3 for one category yields one triple: that category's icon, 3
                        // and its label.
                        CareCategory.entries.forEach { category ->
                            val count = resident.notifications?.get(category) ?: 0
                            if (count > 0) add(Triple(category.icon, count, category.label))
                        }
                    }

                    // --- Tech Task Actions ---
                    val techTaskActionsCompleted = buildList<Triple<ImageVector, Int, String>> {
                        // Prépare la liste des actions techniques triées par TechCategory.entries
                        if (techSee) {
                            // Only runs when the user may see technical tasks. Categories whose
                            // icon() returns null are skipped even if their count is above zero.
                            TechCategory.entries.forEach { category ->
                                val count = resident.techNotifications?.get(category) ?: 0
                                val icon: ImageVector? = category.icon()
                                if (count > 0 && icon != null) {
                                    add(Triple(icon, count, category.label()))
                                }
                            }
                        }
                    }

                    // Care badges always come before technical badges in the row.
                    val combinedActions = completedActions + techTaskActionsCompleted
                    // When both lists are empty, no row and no top padding are added.
                    if (combinedActions.isNotEmpty()) {
                        // The scroll state is only created when the row is shown, and the row
                        // scrolls sideways when the badges overflow the card width.
                        val scrollState = rememberScrollState()
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 8.dp)
                                .horizontalScroll(scrollState),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Each triple is unpacked as icon, count and label. The label also
                            // serves as the content description.
                            combinedActions.forEach { (icon, count, label) ->
                                IconWithBadge(
                                    icon = icon,
                                    contentDescription = label,
                                    badgeCount = count
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full card for a present resident.
 */
@Preview
@Composable
fun PreviewResidentCard() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    ResidentCard(mockResident)
}

/**
 * Full card for an absent resident, with the grayscale photo, the badge and faded text.
 */
@Preview
@Composable
fun PreviewResidentAbsentCard() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    ResidentCard(mockResidentAbsent)
}

/**
 * Compact absent card, with the smaller badge and no notification row.
 */
@Preview
@Composable
fun PreviewResidentAbsentCompactCard() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    ResidentCard(mockResidentAbsent, compact = true)
}

/**
 * The only preview that sets highlighted, combined with compact, for a present resident.
 */
@Preview
@Composable
fun PreviewResidentCompactCard() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    ResidentCard(mockResident, compact = true, highlighted = true)
}
