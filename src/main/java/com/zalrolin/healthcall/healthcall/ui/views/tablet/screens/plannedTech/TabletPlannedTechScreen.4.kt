package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

private val TechPanelNeutral = Color(0xFFEAECF1)
private val TechBlue = Color(0xFF00478A)
private val TechText = Color(0xFF727780)
private val TechHeader = Color(0xFFE9F8FC)

@Composable
internal fun TabletPlannedTechResidentPanel(
    technicianName: String?,
    resident: Resident,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier) {
        // Content is centred both ways, so a short panel keeps the avatar and text in the middle
        // rather than at the top.
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                modifier = Modifier.size(132.dp),
                shape = CircleShape,
                color = TechPanelNeutral,
            ) {
                // A null contentDescription marks the icon as decorative, so screen readers skip
                // it; the name below carries the meaning.
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    tint = TechBlue,
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
            // Falls back to a generic label when no technician name is known
            Text(
                text = technicianName?.takeIf { it.isNotBlank() } ?: "Personnel identifié",
                color = TechBlue,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "Voici les tâches de maintenance de ${resident.firstname} ${resident.lastname}, chambre ${resident.room}.",
                color = TechText,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Renders one header row plus the task rows. Loading ids, drafts and the toggle callback are
 * passed on unchanged to the row builder.
 */
@Composable
private fun TabletPlannedTechTable(
    techs: List<Tech>,
    loadingTechIds: Set<String>,
    drafts: Map<String, TabletTechDraft>,
    onToggle: (Tech, Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().background(TechHeader).padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            // Keep these headers in the same order as the cells of each row built below, or labels
            // will sit over the wrong columns.
            TechCell("Sélection", 0.9f, FontWeight.SemiBold)
            TechCell("Catégorie", 1.3f, FontWeight.SemiBold)
            TechCell("Priorité", 1.0f, FontWeight.SemiBold)
            TechCell("Description", 2.7f, FontWeight.SemiBold)
            TechCell("Commentaire", 1.7f, FontWeight.SemiBold)
        }

        // Only the LazyColumn scrolls, so the header row above stays fixed while the task rows
        // scroll beneath it. fillMaxSize here takes the height the header leaves over.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            tabletPlannedTechTableItems(
                techs = techs,
                loadingTechIds = loadingTechIds,
                onToggle = onToggle,
                drafts = drafts,
            )
        }
    }
}
