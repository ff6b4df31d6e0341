package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft

/**
 * Draws the row for items[index]; index must be within items, and the checked state comes only
 * from selectedCareIds.
 */
class TabletCareItemContent(
    private val items: List<Care>,
    private val selectedCareIds: Set<String>,
    private val onCareChecked: (Care, Boolean) -> Unit,
    private val drafts: Map<String, TabletCareDraft>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val care = items[index]
        val isChecked = care.id in selectedCareIds
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isChecked) TabletTasksTableHeader else Color.White)
                .clickable { onCareChecked(care, !isChecked) }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier.weight(0.8f),
                contentAlignment = Alignment.Center
            ) {
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { onCareChecked(care, it) }
                )
            }
            // Weights total 7.4, so this column gets 1.7/7.4, about 23% of the row width.
            TabletCareTableCell(getTabletLabel(care.type), 1.7f)
            TabletCareTableCell(care.action, 2.2f)
            // A blank quantity shows a dash.
            TabletCareTableCell(care.quantity.ifBlank { "—" }, 0.9f)
            // A missing draft, a null comment or a whitespace-only comment all become empty, which
            // shows the placeholder in the neutral colour.
            drafts[care.id]?.comment?.trim().orEmpty().let { comment ->
                Text(
                    text = comment.ifBlank { "À renseigner" },
                    modifier = Modifier
                        .weight(1.8f)
                        .padding(horizontal = 10.dp),
                    color = if (comment.isBlank()) TabletTasksTextNeutral else TabletTasksBlack,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )
            }
        }
        HorizontalDivider(color = TabletTasksBorder)
    }
}
