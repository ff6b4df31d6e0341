/*
 * Shows one collaborator as a tappable card with a round photo, a ring and dot in the status
 * colour, the name and function, a status label when one exists, and the service. Tapping the card
 * sets showDialog. That opens a confirmation dialog whose call button launches a cloudsip URI
 * built from the extension. The card click, both dialog buttons and dismissal share the same
 * showDialog flag. One borderColor value colours the ring, the dot and the dialog avatar.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.resolvedStatusColorHex
import com.zalrolin.healthcall.healthcall.data.model.statusKey
import com.zalrolin.healthcall.healthcall.data.model.statusLabelResId
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.parseColorIntOrNull

@Composable
fun EmployeeCard(employee: Collaborator) {

    // remember keeps the flag across recompositions, but it resets if the composable leaves the
    // composition or the activity is recreated.
    var showDialog by remember { mutableStateOf(false) }
    // The context is read here during composition because the click lambdas further down cannot
    // read composition locals themselves.
    val context = LocalContext.current

    // The colour is recomputed only when status or statusColor changes. If the resolved hex cannot
    // be parsed, it falls back to Transparent, so the ring and the dot disappear without any
    // error.
    val borderColor = remember(employee.status, employee.statusColor) {
        parseColorIntOrNull(employee.resolvedStatusColorHex())?.let { Color(it) } ?: Color.Transparent
    }


    // clickable comes after padding, so the touch and ripple area is the card body, without the
    // 4dp vertical margin.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 4.dp).
            clickable{showDialog= true},
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.background
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // This is a fixed 70dp box. The photo fills it and the status dot is laid over its
            // bottom-right corner.
            Box(
                modifier = Modifier.size(70.dp),
                contentAlignment = Alignment.TopStart
            ) {
                // The outer circle draws the 3dp status-coloured ring around the photo.
                Surface(
                    shape = CircleShape,
                    border = BorderStroke(3.dp, borderColor), // couleur dynamique
                    modifier = Modifier.matchParentSize()
                ) {
                    // The 2dp border in the background colour sits inside the ring and leaves a
                    // thin gap between ring and photo. The surface-coloured background shows while
                    // the image loads or if it fails.
                    AsyncImage(
                        model = employee.urlPhoto,
                        contentDescription = "Profile photo of ${employee.username}",
                        modifier = Modifier
                            .matchParentSize()
                            .border(
                                width = 2.dp,
                                color = MaterialTheme.colorScheme.background,
                                shape = CircleShape
                            )
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface),
                        contentScale = ContentScale.Crop
                    )
                }

                // Declared after the photo, so it draws on top. Its 2dp background-coloured border
                // cuts it visually out of the ring beneath it.
                Surface(
                    shape = CircleShape,
                    color = borderColor,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .size(18.dp)
                        .border(2.dp, MaterialTheme.colorScheme.background, CircleShape)
                ) {}
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(0.dp)
            ) {
                Text(
                    text = employee.username,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    lineHeight = 18.sp
                )
                Text(
                    text = employee.fonction,
                    color = Color.Gray,
                    fontSize = 14.sp,
                    lineHeight = 16.sp
                )

                // Add status text under the role/position
                employee.statusKey()?.let { key ->
                    val resId = statusLabelResId(key)
                    // A label appears only when statusKey() is non-null and that key maps to a
                    // string resource. Otherwise no third line is shown.
                    if (resId != null) {
                        Text(
                            text = stringResource(resId),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            lineHeight = 14.sp
                        )
                    }
                }

                // This is an exact string match, so a value such as "aucun" or "Aucun " would
                // still be displayed.
                if (employee.service != "Aucun") {
                    Text(
                        text = employee.service,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 12.sp,
                        lineHeight = 14.sp
                    )
                }
            }

        }
    }
    // The dialog sits outside the Card, so it does not affect the card's layout. It only exists
    // while showDialog is true.
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Appeler ${employee.username} ?") },
            text = {
                Row(
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // A smaller 48dp avatar with a 2dp ring, using the same status colour as the
                    // card.
                    Surface(
                        shape = CircleShape,
                        border = BorderStroke(2.dp, borderColor),
                        modifier = Modifier.size(48.dp)
                    ) {
                        AsyncImage(
                            model = employee.urlPhoto,
                            contentDescription = null,
                            modifier = Modifier.clip(CircleShape),
                            contentScale = ContentScale.Crop
                        )
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        Text(
                            text = employee.username,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The dialog hides a blank function, while the card always shows that
                        // line.
                        if (employee.fonction.isNotBlank()) {
                            Text(
                                text = employee.fonction,
                                color = Color.Gray,
                                fontSize = 12.sp
                            )
                        }
                    }
                }
            },
            confirmButton = {
                Text(
                    text = "Appeler",
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier
                        .padding(8.dp)
                        .clickable {
                            val ext = employee.extension?.trim().orEmpty()
                            // With an empty extension nothing is launched, and the dialog still
                            // closes below with no message to the user.
                            if (ext.isNotEmpty()) {
                                val uri = Uri.parse("cloudsip://$ext")
                                try {
                                    // ACTION_VIEW is resolved by whichever installed app handles
                                    // the cloudsip scheme. When none does, the exception is caught
                                    // and a short toast is shown instead of a crash.
                                    context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                } catch (e: ActivityNotFoundException) {
                                    Toast.makeText(context, "Aucune application ne peut ouvrir cette destination d’appel.", Toast.LENGTH_SHORT).show()
                                }
                            }
                            // This runs on every path (launched, failed or skipped), so the dialog
                            // never stays open after a tap on Appeler.
                            showDialog = false
                        }
                )
            },
            dismissButton = {
                Text(
                    text = "Annuler",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .padding(8.dp)
                        .clickable {
                            // Cancelling only clears the flag, the same as tapping outside the
                            // dialog (onDismissRequest).
                            showDialog = false
                        }
                )
            }
        )
    }
}
@Composable
fun PreviewEmployeeCard() {
    HealthcallTheme {
    }
}
