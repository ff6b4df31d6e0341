package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletPlannedCareListState

private val TabletTasksPanelBackground = Color(0xFFFFFFFF)

private fun MutableState<Set<String>>.selectedIds(): Set<String> = value

private fun MutableState<TabletCareFilter>.filter(): TabletCareFilter = value

private fun MutableState<List<Care>>.cares(): List<Care> = value

private fun MutableState<Int>.currentIndex(): Int = value

private fun MutableState<Int>.setCurrentIndex(value: Int) {
    this.value = value
}

private fun MutableState<Map<String, TabletCareDraft>>.drafts(): Map<String, TabletCareDraft> = value

private fun MutableState<Boolean>.showValidationDialog(): Boolean = value

private fun MutableState<Boolean>.setShowValidationDialog(value: Boolean) {
    this.value = value
}

private fun MutableState<Boolean>.showExitDialog(): Boolean = value

private fun MutableState<Boolean>.setShowExitDialog(value: Boolean) {
    this.value = value
}

private fun MutableState<Int?>.savedCount(): Int? = value

private fun MutableState<Map<String, TabletCareDraft>>.updateDraft(
    careId: String,
    transform: (TabletCareDraft) -> TabletCareDraft
) {
    // Builds a new map instead of changing the held one, so the state receives a new value. A care
    // with no draft yet starts from the default TabletCareDraft().
    val current = drafts().toMutableMap()
    current[careId] = transform(current[careId] ?: TabletCareDraft())
    setDrafts(current)
}

/**
 * Exits at once only when nothing is selected, no validation flow is open and no draft holds a
 * comment, audio or photo token. Otherwise it only raises the exit dialog flag and leaves the exit
 * to the dialog.
 */
private fun MutableState<Boolean>.requestExit(
    onExit: () -> Unit,
    selectedState: MutableState<Set<String>>,
    caresState: MutableState<List<Care>>,
    draftsState: MutableState<Map<String, TabletCareDraft>>
) {
    val hasSelection = selectedState.selectedIds().isNotEmpty()
    val hasCares = caresState.cares().isNotEmpty()
    val hasDrafts = draftsState.drafts().values.any {
        // A draft whose fields are all blank counts as empty, so opening a care without entering
        // anything does not block a direct exit.
        it.comment.isNotBlank() || it.audio.isNotBlank() || it.photoToken.isNotBlank()
    }
    if (!hasSelection && !hasCares && !hasDrafts) {
        onExit()
    } else {
        value = true
    }
}

private fun forwardIndex(onIndex: (Int) -> Unit, index: Int) {
    onIndex(index)
}

private fun MutableState<Map<String, TabletCareDraft>>.updateCareDraft(
    care: Care,
    transform: (TabletCareDraft) -> TabletCareDraft
) {
    updateDraft(care.id, transform)
}

// Going back from the first care leaves the validation flow.
private fun MutableState<Int>.previousStep(caresState: MutableState<List<Care>>) {
    // At index 0, clearing the cares is what ends the flow, so the index never goes below 0.
    if (currentIndex() == 0) {
        caresState.setCares(emptyList())
    } else {
        setCurrentIndex(currentIndex() - 1)
    }
}

// After the last care, the validated count is kept, the flow is reset and the list reloaded.
private fun MutableState<Int>.nextStep(
    listState: TabletPlannedCareListState,
    caresState: MutableState<List<Care>>,
    savedCountState: MutableState<Int?>,
    selectedState: MutableState<Set<String>>,
    draftsState: MutableState<Map<String, TabletCareDraft>>
) {
    // The saved count is read before the cares are cleared. For example, with 3 cares and index 2,
    // the count becomes 3.
    if (currentIndex() == caresState.cares().lastIndex) {
        savedCountState.setSavedCount(caresState.cares().size)
        caresState.setCares(emptyList())
        selectedState.setSelectedIds(emptySet())
        draftsState.setDrafts(emptyMap())
        listState.retry()
    } else {
        setCurrentIndex(currentIndex() + 1)
    }
}

private fun MutableState<Boolean>.openValidationDialog() {
    setShowValidationDialog(true)
}

private fun MutableState<Boolean>.closeValidationDialog() {
    setShowValidationDialog(false)
}

@Composable
private fun PlannedCareResidentPanel(resident: Resident, title: String, modifier: Modifier = Modifier) {
    TabletPlannedCareResidentPanel(resident, title, modifier)
}

@Composable
private fun PlannedCareContent(
    listState: TabletPlannedCareListState,
    filterState: MutableState<TabletCareFilter>,
    visibleCares: List<Care>,
    selectedState: MutableState<Set<String>>,
    draftsState: MutableState<Map<String, TabletCareDraft>>,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Filters are built from the full loaded list and only once it has loaded with at least
        // one care and no error.
        if (!listState.isLoading && listState.error == null && listState.cares.isNotEmpty()) {
            TabletPlannedCareFilters(
                filterState.filter(),
                listState.cares,
                filterState::setFilter
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = TabletTasksPanelBackground
        ) {
            // Branch order gives the precedence: loading hides any error, and an error hides the
            // empty state.
            when {
                listState.isLoading -> TabletPlannedCareLoading()
                listState.error != null -> TabletPlannedCareError(
                    listState.error,
                    listState.retry
                )

                listState.cares.isEmpty() -> TabletPlannedCareEmpty()
                else -> {
                    val selectedIds = selectedState.selectedIds()
                    TabletPlannedCareTable(
                        visibleCares,
                        selectedIds,
                        draftsState.drafts()
                    ) { care, selected ->
                        selectedState.setSelectedIds(
                            if (selected) selectedState.selectedIds() + care.id
                            else selectedState.selectedIds() - care.id
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun PlannedCareConfirmationText(
    cares: List<Care>,
    resident: Resident
) {
    // Counts only cares whose photo code maps to REQUIRED. Late cares are the ones whose delay is
    // already past.
    val photoCount = cares.count { ActageInputType.fromCode(it.photo) == ActageInputType.REQUIRED }
    val lateCount = cares.count { it.delay.isPast() }
    Text(
        buildString {
            append("Vous allez valider ${cares.size} tâche(s) pour ${resident.firstname} ${resident.lastname}.")
            if (photoCount > 0) {
                append("\n$photoCount photo(s) obligatoire(s) seront demandées.")
            }
            if (lateCount > 0) {
                append("\n$lateCount tâche(s) sont en retard.")
            }
        }
    )
}
