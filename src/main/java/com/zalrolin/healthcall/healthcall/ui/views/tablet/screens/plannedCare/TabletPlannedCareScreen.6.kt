package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.annotation.DrawableRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft

private val TabletTasksTextNeutral = Color(0xFF727780)

private val TabletTasksBlue = Color(0xFF00478A)

private val TabletTasksBlack = Color(0xFF08090B)

// Content of a filter card: icon tinted by selection, label and a count badge.
@Composable
private fun TabletPlannedCareFilterCardBody(@DrawableRes iconRes: Int, selected: Boolean, label: String, count: Int) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        // The icon has no content description because the label next to it names the card.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(30.dp),
            tint = if (selected) TabletTasksBlue else TabletTasksTextNeutral,
        )
        // The weight gives the text column whatever width the icon leaves, and the label is cut to
        // one line rather than pushing the row wider.
        Column(verticalArrangement = Arrangement.Top, modifier = Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(text = label, style = MaterialTheme.typography.titleMedium, color = TabletTasksBlack, fontWeight = FontWeight.SemiBold, maxLines = 1)
            // The badge sizes itself to its text, so it widens as the count gains digits.
            Surface(
                shape = CircleShape,
                color = TabletTasksBlue,
            ) {
                Text(
                    text = count.toString(),
                    color = Color.White,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                )
            }
        }
    }
}

@Composable
private fun TabletPlannedCareTable(cares: List<Care>, selectedIds: Set<String>, drafts: Map<String, TabletCareDraft>, onCareChecked: (Care, Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxSize()) {
        // The header sits outside the LazyColumn, so it stays fixed while the rows scroll beneath
        // it.
        TabletPlannedCareTableHeader()
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            TabletPlannedCareLazyContent(cares, selectedIds, onCareChecked, drafts)
        }
    }
}

private fun LazyListScope.TabletPlannedCareLazyContent(cares: List<Care>, selectedIds: Set<String>, onCareChecked: (Care, Boolean) -> Unit, drafts: Map<String, TabletCareDraft>) {
    // Keys must be unique within the list, so two cares sharing an id make the LazyColumn throw. A
    // stable id also keeps each row's state attached to its care when the list is reordered or
    // filtered.
    items(cares, key = ::TabletPlannedCareCareKey) { care ->
        TabletPlannedCareItemContent(care, selectedIds, onCareChecked, drafts)
    }
}

private fun TabletPlannedCareCareKey(care: Care): Any {
    return care.id
}
