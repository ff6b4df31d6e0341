package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechCategory
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletPlannedTechListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

@Composable
fun TabletPlannedTechScreen(
    listState: TabletPlannedTechListState,
    resident: Resident,
    subtitle: String,
    categories: List<TechCategory>,
    techs: List<Tech>,
    onBack: () -> Unit
) {
    var selectedIds by remember { mutableStateOf(emptySet<String>()) }
    var selectedCategory by remember { mutableStateOf<TechCategory?>(null) }
    var runTechs by remember { mutableStateOf(emptyList<Tech>()) }
    var runIndex by remember { mutableStateOf(0) }
    var drafts by remember { mutableStateOf(emptyMap<String, TabletTechDraft>()) }
    var showInfo by remember { mutableStateOf(false) }
    var showExitConfirm by remember { mutableStateOf(false) }
    // Null until a run has been completed on this screen.
    var completedCount by remember { mutableStateOf<Int?>(null) }

    fun updateDraft(techId: String, transform: (TabletTechDraft) -> TabletTechDraft) {
        // A technique without a draft starts from a default TabletTechDraft; the map is replaced,
        // not mutated, so the state change is seen.
        drafts = drafts + (techId to transform(drafts[techId] ?: TabletTechDraft()))
    }

    // Leaves right away only when nothing is selected, running or filled in; otherwise asks first.
    fun requestExit() {
        // Whitespace-only comment, audio or photo token does not count as content.
        val hasDraftContent = drafts.values.any {
            it.comment.isNotBlank() || it.audio.isNotBlank() || it.photoToken.isNotBlank()
        }
        if (selectedIds.isEmpty() && runTechs.isEmpty() && !hasDraftContent) {
            onBack()
            return
        }
        showExitConfirm = true
    }

    if (runTechs.isNotEmpty()) {
        // The run screen replaces the whole layout while runTechs is non-empty, so runIndex must
        // stay within 0..runTechs.lastIndex.
        val tech = runTechs[runIndex]
        TabletTechRunScreen(
            tech = tech,
            draft = drafts[tech.id] ?: TabletTechDraft(),
            onDraftChange = { updateDraft(tech.id, it) },
            onPrevious = {
                if (runIndex == 0) {
                    // Going back from the first technique only ends the run; selection and drafts
                    // are kept for the list.
                    runTechs = emptyList()
                } else {
                    runIndex -= 1
                }
            },
            onNext = {
                // The last technique closes the run and reloads the list.
                if (runIndex == runTechs.lastIndex) {
                    // The count is taken before runTechs is cleared; a run of 3 techniques records
                    // 3.
                    completedCount = runTechs.size
                    runTechs = emptyList()
                    selectedIds = emptySet()
                    drafts = emptyMap()
                    // Selection and drafts are cleared and the list is reloaded so that finished
                    // techniques are fetched again.
                    listState.retry()
                } else {
                    runIndex += 1
                }
            }
        )
    } else {
        TabletResidentLayout(
            onBack = { requestExit() },
            onInfoClick = { showInfo = true },
            residentPanel = { panelModifier ->
                TabletPlannedTechResidentPanel(resident, subtitle, panelModifier)
            },
            content = { contentModifier ->
                Column(
                    modifier = contentModifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // With no categories the chip row is hidden and selectedCategory stays null.
                    if (categories.isNotEmpty()) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // The "all" chip is selected exactly when no category is chosen.
                            FilterChip(
                                selected = selectedCategory == null,
                                onClick = { selectedCategory = null },
                                label = { AllCategoriesLabel(state = listState) }
                            )
                            categories.forEach { category ->
                                FilterChip(
                                    selected = selectedCategory == category,
                                    onClick = { selectedCategory = category },
                                    label = { CategoryLabel(category = category, state = listState) }
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                    }

                    // weight(1f) gives the list the height left below the chip row.
                    Surface(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        shape = RoundedCornerShape(18.dp),
                        color = Color.White
                    ) {
                        PlannedTechSurfaceContent(
                            state = listState,
                            techs = techs,
                            selectedIds = selectedIds,
                            onSelectedIdsChange = { selectedIds = it },
                            onStart = { runTechs = it }
                        )
                    }
                }
            }
        )
    }
}

@Composable
private fun TabletPlannedTechResidentPanel(
    resident: Resident,
    subtitle: String,
    modifier: Modifier
) {
    ResidentInfoCard(
        resident = resident,
        subtitle = subtitle,
        modifier = modifier
    )
}
