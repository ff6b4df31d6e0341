package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.CareType

private val TabletTasksBorder = Color(0xFFE2E5EB)
private val TabletTasksCyan = Color(0xFF48E0F4)
private val TabletTasksTableHeader = Color(0xFFE9F8FC)

/**
 * Row of three equal-width filter cards; the card matching selectedFilter is drawn as selected.
 */
@Composable
private fun TabletPlannedCareFilters(
    selectedFilter: TabletCareFilter,
    cares: List<Care>,
    onFilterSelected: (TabletCareFilter) -> Unit
) {
    // Counts are recomputed only when a different cares list is passed, not when the selected
    // filter changes, so every card keeps its count whichever filter is active.
    val medicationCount = remember(cares) { cares.count { it.type == CareType.MEDICATION } }
    val prestationCount = remember(cares) { cares.count { it.type == CareType.PRESTATION } }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // "Tous" shows cares.size, so it equals medication plus prestation only when every care
        // has one of those two types.
        TabletPlannedCareFilterCard(
            label = "Tous",
            count = cares.size,
            iconRes = R.drawable.clipboard_list,
            selected = selectedFilter == TabletCareFilter.ALL,
            modifier = Modifier.weight(1f),
            onClick = remember(onFilterSelected) { { onFilterSelected(TabletCareFilter.ALL) } }
        )
        TabletPlannedCareFilterCard(
            label = "Médication",
            count = medicationCount,
            iconRes = R.drawable.pill,
            selected = selectedFilter == TabletCareFilter.MEDICATION,
            modifier = Modifier.weight(1f),
            onClick = remember(onFilterSelected) { { onFilterSelected(TabletCareFilter.MEDICATION) } }
        )
        TabletPlannedCareFilterCard(
            label = "Prestation",
            count = prestationCount,
            iconRes = R.drawable.hand_heart,
            selected = selectedFilter == TabletCareFilter.PRESTATION,
            modifier = Modifier.weight(1f),
            onClick = remember(onFilterSelected) { { onFilterSelected(TabletCareFilter.PRESTATION) } }
        )
    }
}

/**
 * A selected card changes its background, border and icon tint together; unselected cards use
 * white with the neutral border.
 */
@Composable
private fun TabletPlannedCareFilterCard(
    label: String,
    count: Int,
    iconRes: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The caller's modifier (the row weight) comes first, and clickable follows the fixed height,
    // so the whole 78dp card is the touch target.
    Surface(
        modifier = modifier
            .height(78.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = if (selected) TabletTasksTableHeader else Color.White,
        border = BorderStroke(1.dp, if (selected) TabletTasksCyan else TabletTasksBorder)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = if (selected) TabletTasksCyan else Color(0xFF1E1B20),
                modifier = Modifier.size(32.dp)
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                Text(
                    text = label,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall.copy(
                        fontSize = 18.sp,
                        lineHeight = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.4.sp
                    ),
                    color = Color(0xFF111217)
                )
                Text(
                    text = count.toString(),
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold
                    ),
                    color = Color(0xFF45464E)
                )
            }
        }
    }
}
