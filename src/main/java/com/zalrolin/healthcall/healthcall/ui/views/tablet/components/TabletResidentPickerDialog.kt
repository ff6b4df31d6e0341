/*
 * Shows a full-screen modal overlay that asks which resident an action concerns, with at most two
 * tappable resident cards over a dimmed background. The caller passes the resident list and two
 * callbacks: tapping a card reports that resident through onResidentSelected, while a system back
 * press or the "Retour" link calls onDismiss. The overlay itself keeps no state; the caller
 * decides when it is shown or removed. In Compose previews, bundled drawables stand in for the
 * photos that are otherwise loaded from each resident's computedPhotoUrl.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

/**
 * Translucent black scrim drawn behind the dialog card, so the screen underneath stays faintly
 * visible.
 */
private val ResidentPickerOverlay = Color(0x99000000)

private val ResidentPickerBlue = Color(0xFF00478A)

private val ResidentPickerSupportingText = Color(0xFF5D6875)

private val ResidentPickerCard = Color(0xFFF8FAFC)

private val ResidentPickerCardBorder = Color(0xFFC9D5E3)

/**
 * Neither callback hides the overlay, so the caller must stop composing it after
 * onResidentSelected or onDismiss if it should close.
 */
@Composable
fun TabletResidentPickerDialog(
    residents: List<Resident>,
    onResidentSelected: (Resident) -> Unit,
    onDismiss: () -> Unit
) {
    // While this overlay is composed, the back gesture calls onDismiss instead of leaving the
    // underlying screen.
    BackHandler(onBack = onDismiss)

    // The empty click handler with no indication absorbs taps on the scrim, so they never reach
    // the content underneath and do not dismiss the dialog either; the interaction source is
    // remembered so recomposition keeps the same instance.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(color = ResidentPickerOverlay)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {},
        contentAlignment = Alignment.Center
    ) {
        // Width is capped at 960dp after 40dp of margin on each side, so on the 1350dp-wide
        // preview (1350 − 80 = 1270dp available) the card is 960dp wide; height stays between
        // 490dp and 620dp.
        Surface(
            modifier = Modifier
                .padding(horizontal = 40.dp)
                .widthIn(max = 960.dp)
                .fillMaxWidth()
                .heightIn(min = 490.dp, max = 620.dp),
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            shadowElevation = 8.dp
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 56.dp, vertical = 40.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    text = "Quel résident est concerné ?",
                    style = MaterialTheme.typography.headlineSmall.copy(
                        fontSize = 30.sp
                    ),
                    fontWeight = FontWeight.SemiBold,
                    color = ResidentPickerBlue,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = "Sélectionnez le résident pour poursuivre l’action.",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 20.sp
                    ),
                    color = ResidentPickerSupportingText,
                    textAlign = TextAlign.Center
                )

                Spacer(modifier = Modifier.height(32.dp))

                // Each card gets weight 1, so two cards split the space evenly: 960dp minus 2 ×
                // 56dp of padding leaves 848dp, minus the 24dp gap, gives 412dp per card. A single
                // resident gets one full-width card, and an empty list leaves the row empty.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(24.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Only the first two residents are shown.
                    residents.take(2).forEachIndexed { index, resident ->
                        Surface(
                            modifier = Modifier
                                .weight(1f)
                                .height(270.dp)
                                .clickable { onResidentSelected(resident) },
                            shape = RoundedCornerShape(20.dp),
                            color = ResidentPickerCard,
                            border = BorderStroke(2.dp, ResidentPickerCardBorder)
                        ) {
                            Column(
                                modifier = Modifier.padding(horizontal = 24.dp, vertical = 28.dp),
                                verticalArrangement = Arrangement.Top,
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                // LocalInspectionMode is true only in tooling previews, where
                                // network images from AsyncImage cannot be loaded.
                                val isPreview = LocalInspectionMode.current

                                if (isPreview) {
                                    // The card index picks one of two bundled drawables, so the
                                    // two preview cards show different photos.
                                    Image(
                                        painter = painterResource(
                                            if (index == 0) {
                                                R.drawable.resident_preview_male_70_a
                                            } else {
                                                R.drawable.resident_preview_male_70_b
                                            }
                                        ),
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(124.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop
                                    )
                                } else {
                                    // Coil loads the photo from computedPhotoUrl asynchronously,
                                    // and the 124dp circle is filled and cropped. No content
                                    // description is set; the resident's name follows as text.
                                    AsyncImage(
                                        model = resident.computedPhotoUrl,
                                        contentDescription = null,
                                        modifier = Modifier
                                            .size(124.dp)
                                            .clip(CircleShape),
                                        contentScale = ContentScale.Crop
                                    )
                                }
                                Spacer(modifier = Modifier.size(18.dp))
                                // The displayed name is first name and last name joined by a
                                // single space, centred under the photo.
                                Text(
                                    text = resident.firstname + " " + resident.lastname,
                                    style = MaterialTheme.typography.titleLarge.copy(
                                        fontSize = 26.sp
                                    ),
                                    fontWeight = FontWeight.SemiBold,
                                    color = ResidentPickerBlue,
                                    textAlign = TextAlign.Center
                                )
                                // The spacer sits inside let, so a resident without a bed gets
                                // neither the bed line nor its 8dp gap.
                                resident.bed?.let { bed ->
                                    Spacer(modifier = Modifier.size(8.dp))
                                    Text(
                                        text = bed,
                                        style = MaterialTheme.typography.titleMedium.copy(
                                            fontSize = 20.sp
                                        ),
                                        color = ResidentPickerSupportingText,
                                        textAlign = TextAlign.Center
                                    )
                                }
                            }
                        }
                    }
                }

                // The weighted spacer makes the column take the surface's bounded height and
                // pushes "Retour" to the bottom edge, whatever the number of cards.
                Spacer(modifier = Modifier.weight(1f))

                // clickable comes before padding, so the touch target also covers the 20dp by 14dp
                // padding around the underlined text, and the link is aligned to the end edge
                // instead of the centre.
                Text(
                    text = "Retour",
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontSize = 20.sp
                    ),
                    color = ResidentPickerBlue,
                    fontWeight = FontWeight.Medium,
                    textDecoration = TextDecoration.Underline,
                    modifier = Modifier
                        .align(Alignment.End)
                        .clickable { onDismiss() }
                        .padding(horizontal = 20.dp, vertical = 14.dp)
                )
            }
        }
    }
}

/**
 * The preview passes an empty list, so it renders only the titles, the empty card row and the
 * "Retour" link; the bundled preview photos appear only when residents are supplied.
 */
@Preview(name = "Resident Picker - Portrait", showBackground = true, widthDp = 1350)
@Composable
private fun TabletResidentPickerDialogPreview() {
    // The dialog is wrapped in the app theme so the MaterialTheme typography it reads resolves as
    // it does in the app.
    HealthcallTheme(false) {
        TabletResidentPickerDialog(
            residents = emptyList(),
            onResidentSelected = {},
            onDismiss = {}
        )
    }
}
