package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

private val TechBlue = Color(0xFF00478A)
private val TechText = Color(0xFF727780)
@Composable
private fun CenteredLoading() {
    // Filling the whole area lets Alignment.Center place the spinner in the middle of whatever
    // space the caller gives.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = TechBlue)
    }
}

@Composable
private fun CenteredMessage(message: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = TechText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

/**
 * The headline is always shown, and the retry button only calls onRetry, leaving reloading to the
 * caller.
 */
@Composable
private fun TabletPlannedTechError(message: String?, onRetry: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Impossible de charger les tâches de maintenance.", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(8.dp))
        // A null message becomes an empty Text rather than being dropped, so the spacers keep the
        // same layout whether or not detail is given.
        Text(message.orEmpty(), color = TechText, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Réessayer") }
    }
}

/**
 * Sized at 1112 by 834 dp so the list renders at a landscape tablet size rather than the default
 * preview size.
 */
@Preview(showBackground = true, widthDp = 1112, heightDp = 834)
@Composable
private fun TabletPlannedTechScreenPreview() {
    HealthcallTheme(false) {
        // Every callback is a no-op and the state is fixed, so searching, refreshing or selecting
        // in the preview changes nothing.
        MaintenanceList(
            state = PlannedTechUiState(
                isLoading = false,
                items = listOf(
                    PlannedTechTicketItem(2, 23, 2, "Clôture sécurisée payée à la réception", "Service Exemple", "MD903S56X", "Résidence Exemple", "08/12/2022", 1, 7),
                    PlannedTechTicketItem(1, 23, 2, "Défaut bracelet batterie basse", "Service Exemple", "MD903S56X", "Résidence Exemple", "10/12/2022", 2, 3),
                ),
                selectedTicketId = 2,
            ),
            searchQuery = "",
            onSearchChange = {},
            selectedMailbox = TabletMainScaffoldTab.PLANNED_TECH,
            onMailboxSelected = {},
            onRefresh = {},
            onSelectTicket = {},
        )
    }
}

@Preview
@Composable
private fun TabletPlannedTechValidationPreview() {
    HealthcallTheme(false) {
        // Callbacks do nothing here; the preview only shows the panel for one sample ticket.
        TechValidationPanel(
            selected = PlannedTechTicketItem(38, 1, 2, "batterie déchargé pour DUPONT", "maintenances techniques", "MD1VC757", "Optique Exemple", "05/12/2022", 1, 1),
            onSubmit = {},
            onClose = {},
        )
    }
}
