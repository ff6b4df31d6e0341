/*
 * Builds a full-screen tablet page for picking a resident's tasks. From top to bottom it shows a
 * header with the room, the present collaborators and the date and time, then a row holding two
 * caller-supplied slots, then back and next footer actions, and finally an optional error line.
 * The caller owns all state. This composable only places content and forwards the click callbacks.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Collaborator

/**
 * The two slot lambdas receive the size modifiers chosen here and must apply them, or the
 * fixed-width and fill-remaining layout is lost.
 */
@Composable
fun TabletResidentTaskSelectionLayout(
    roomNumber: String,
    presentCollaborators: List<Collaborator>,
    backgroundColor: Color,
    onHealthcallLogoClick: () -> Unit,
    onBack: () -> Unit,
    primaryLabel: String,
    primaryEnabled: Boolean,
    onPrimaryClick: () -> Unit,
    showValidationError: Boolean,
    leftPanel: @Composable (Modifier) -> Unit,
    taskContent: @Composable (Modifier) -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(backgroundColor)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TabletHeader(
            roomNumber = roomNumber,
            presentCollaborators = presentCollaborators,
            dateTime = rememberTabletDateTime(),
            onHealthcallLogoClick = onHealthcallLogoClick
        )

        Spacer(modifier = Modifier.height(20.dp))

        // weight(1f) gives this row all the height left over after the header, spacers and footer,
        // which keeps the footer pinned near the bottom. Without it the row would only take its
        // content height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The left panel is fixed at 368dp wide. The task area then takes the remaining width
            // through its own weight(1f) and the full row height.
            leftPanel(Modifier.width(368.dp))
            Spacer(modifier = Modifier.width(20.dp))
            taskContent(Modifier.fillMaxHeight().weight(1f))
        }

        Spacer(modifier = Modifier.height(16.dp))

        TabletFooterActions(
            backLabel = "Retour",
            onBack = onBack,
            nextLabel = primaryLabel,
            onNext = onPrimaryClick,
            enabledNext = primaryEnabled
        )

        // This flag is independent of primaryEnabled, so the caller decides when the message
        // appears.
        if (showValidationError) {
            Text(
                text = "Identifiez un soignant avant de valider les t\u00e2ches.",
                modifier = Modifier
                    .align(Alignment.End)
                    .padding(top = 6.dp),
                color = MaterialTheme.colorScheme.error
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
    }
}
