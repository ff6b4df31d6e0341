package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

// Colours, the draft text update and the completion screen shown after maintenance is validated.

private val TechBackground = Color(0xFFF8F9FA)

private val TechBlue = Color(0xFF00478A)

private val TechText = Color(0xFF727780)

// Replaces the first field of the draft with the entered value.
private fun updateDraft(
    onDraftChange: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
    value: String
) {
    // The draft is changed through a function of the current value, not a captured copy.
    // `copy(value)` is positional, so it sets whichever property `TabletTechDraft` declares first;
    // reordering that constructor changes which field this writes.
    onDraftChange { it.copy(value) }
}


/**
 * Shows the confirmation panel after validation: the header stays on top and a white card below
 * shows the result. The only action returns `completedCount` to the caller through `onBack`.
 */
@Composable
private fun TabletPlannedTechCompletion(
    resident: Resident,
    completedCount: Int,
    collaborators: List<Collaborator>,
    onBack: (Int) -> Unit,
    onCollaboratorClick: () -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TechBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TabletHeader(
            roomNumber = resident.room,
            collaborators = collaborators,
            now = rememberTabletDateTime(),
            onCollaboratorClick = onCollaboratorClick
        )

        Spacer(modifier = Modifier.height(20.dp))

        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The icon is decorative with no content description; the heading below carries
                // the meaning for screen readers.
                Icon(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier.size(84.dp),
                    tint = Color(0xFF16803A)
                )

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = "Maintenance validée",
                    color = TechBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )

                Spacer(modifier = Modifier.height(12.dp))

                // The "(s)" forms avoid a plural branch. A count of 0 or 1 uses the same sentence,
                // for example "1 tâche(s) … validée(s)".
                Text(
                    text = "$completedCount tâche(s) de maintenance ont été validée(s) pour ${resident.firstname} ${resident.lastname}.",
                    color = TechText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(modifier = Modifier.height(36.dp))

                Button(
                    onClick = { onBack(completedCount) },
                    modifier = Modifier
                        .width(300.dp)
                        .height(60.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TechBlue
                    )
                ) {
                    Text("Retour à la page de présence")
                }
            }
        }
    }
}
