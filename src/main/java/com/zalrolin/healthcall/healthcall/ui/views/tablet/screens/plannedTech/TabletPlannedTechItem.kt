package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

/**
 * Renders one row of the planned tech list for the item at the given index. Selection and draft
 * comments are read from the snapshots given at construction, so a new instance is needed when
 * they change.
 */
class TabletPlannedTechItem(
    private val items: List<Tech>,
    private val selectedIds: Set<String>,
    private val onChecked: (Tech, Boolean) -> Unit,
    private val drafts: Map<String, TabletTechDraft>
): @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        val tech = items[index]
        // Both the row click and the checkbox report the new checked state, which is the opposite
        // of this value.
        val isChecked = tech.id in selectedIds

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isChecked) TechHeader else Color.White)
                .clickable { onChecked(tech, !isChecked) }
                .padding(vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Column weights are 0.9, 1.3, 1, 2.7 and 1.7, out of 7.6 in all. The description
            // therefore gets about 36% of the row width.
            Box(modifier = Modifier.weight(0.9f), contentAlignment = Alignment.Center) {
                Checkbox(
                    checked = isChecked,
                    onCheckedChange = { onChecked(tech, it) }
                )
            }
            // A missing category or priority shows a dash, so the cell is never empty.
            TechCell(tech.techCategory?.label() ?: "—", weight = 1.3f)
            TechCell(tech.priorityLevel?.label() ?: "—", weight = 1f)
            Text(
                modifier = Modifier
                    .weight(2.7f)
                    .padding(horizontal = 10.dp),
                text = tech.description,
                color = TechBlue,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // With no draft for this id, or a blank comment, the placeholder text is shown in the
            // muted colour.
            val comment = drafts[tech.id]?.comment
            Text(
                modifier = Modifier
                    .weight(1.7f)
                    .padding(horizontal = 10.dp),
                text = comment?.ifBlank { "À renseigner" } ?: "À renseigner",
                color = if (comment.isNullOrBlank()) TechText else Color.Black,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
        HorizontalDivider(color = TechBorder)
    }
}
