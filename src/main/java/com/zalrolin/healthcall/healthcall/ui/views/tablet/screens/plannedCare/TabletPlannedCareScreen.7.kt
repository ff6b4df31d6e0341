package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.CareType

internal val TabletTasksTextNeutral = Color(0xFF727780)
internal val TabletTasksTableHeader = Color(0xFFE9F8FC)
internal val TabletTasksBlue = Color(0xFF00478A)

@Composable
private fun TabletPlannedCareTableHeader() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TabletTasksTableHeader)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Column widths are shares of the row. These weights sum to 7.4, so "Action" gets 2.2/7.4,
        // about 30%. Data rows must pass the same weights in the same order, or cells won't line
        // up under their headers.
        TabletCareTableCell("Sélection", 0.8f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Type", 1.7f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Action", 2.2f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Quantité", 0.9f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Commentaire", 1.8f, fontWeight = FontWeight.SemiBold)
    }
}

@Composable
internal fun RowScope.TabletCareTableCell(
    text: String,
    weight: Float,
    fontWeight: FontWeight = FontWeight.Normal
) {
    // Padding is applied after weight, so it sits inside each cell's share. Text longer than two
    // lines is cut off rather than widening the cell.
    Text(
        text = text,
        modifier = Modifier
            .weight(weight)
            .padding(horizontal = 10.dp),
        color = TabletTasksBlue,
        style = MaterialTheme.typography.bodyLarge,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        maxLines = 2
    )
}

internal val CareType.tabletLabel
    get() = when (this) {
        CareType.MEDICATION -> "Médication"
        CareType.PRESTATION -> "Prestation"
    }

@Composable
private fun TabletPlannedCareLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(color = TabletTasksBlue)
    }
}

@Composable
private fun TabletPlannedCareEmpty() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "Aucune tâche planifiée pour ce résident.",
            color = TabletTasksTextNeutral,
            style = MaterialTheme.typography.titleLarge
        )
    }
}
