package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader

@Composable
private fun TabletPlannedCareError(
    message: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Impossible de charger les tâches.",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.height(8.dp))
        // Centred because the caller's message may wrap over several lines.
        Text(
            text = message,
            textAlign = TextAlign.Center,
            color = TabletTasksTextNeutral
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Retry only forwards the click; this screen keeps no loading state of its own.
        Button(onClick = onRetry) {
            Text(text = "Réessayer")
        }
    }
}

/**
 * Composables use PascalCase names, which the function-naming lint check would otherwise flag.
 */
@Suppress("FunctionName")
@Composable
private fun TabletPlannedCareCompletion(
    resident: Resident,
    nextTaskTime: Int,
    onSecuriseClick: () -> Unit,
    onBackClick: () -> Unit,
    planningCollaborators: List<Collaborator>,
    modifier: Modifier = Modifier
) {
    // Caller's modifier comes first, and background precedes padding, so the grey fill extends
    // under the 16.dp inset.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TabletTasksBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The resident's room fills the header's zone label.
        TabletHeader(
            zoneLabel = resident.room,
            collaborators = planningCollaborators,
            now = rememberTabletDateTime(),
            onBackClick = onBackClick
        )
        Spacer(modifier = Modifier.height(20.dp))
        // Column gives this card only the height left after the header and spacer, so fillMaxSize
        // does not push past the screen.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            TabletPlannedCareCompletionContent(
                nextTaskTime = nextTaskTime,
                resident = resident,
                onSecuriseClick = onSecuriseClick
            )
        }
    }
}

private val TabletTasksBackground = Color(0xFFF8F9FA)
/**
 * Internal rather than private so other files in the module can reuse this colour.
 */
internal val TabletTasksTextNeutral = Color(0xFF727780)
