package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechCategory
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletPlannedTechListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

/**
 * Null is the no-category value here; selectCategory sets a non-null one.
 */
private fun clearCategoryFilter(state: MutableState<TechCategory?>) { state.value = null }

@Composable
private fun AllTechsLabel(state: TabletPlannedTechListState) { Text("Toutes (${state.techs.size})") }

@Composable
private fun CategoryLabel(category: TechCategory, state: TabletPlannedTechListState) {
    // Counts over all techs, not the filtered list, so each label shows the category's full total.
    val count = state.techs.count { it.techCategory == category }
    Text("${category.label()} ($count)")
}

private fun selectCategory(category: TechCategory, state: MutableState<TechCategory?>) { state.value = category }

@Composable
private fun TechListSection(
    state: TabletPlannedTechListState,
    list: List<Tech>,
    selectionState: MutableState<Set<String>>,
    draftsState: MutableState<Map<String, TabletTechDraft>>
) {
    // Branch order matters: loading and error win over the empty checks, and an empty state.techs
    // is tested before the filtered list so each empty case gets its own message.
    when {
        state.isLoading -> CenteredLoading()
        state.error != null -> TabletPlannedTechError(state.error, state.retry)
        state.techs.isEmpty() -> CenteredMessage("Aucune tâche de maintenance pour ce résident.")
        list.isEmpty() -> CenteredMessage("Aucune tâche dans cette catégorie.")
        else -> {
            val techsSelected = selectionState.value
            val drafts = draftsState.value
            // Coche/décoche une tâche : ajoute ou retire son id de la sélection.
            val applyTechSelection = remember {
                { tech: Tech, value: Boolean ->
                    val current = selectionState.value
                    // Set plus and minus are no-ops for an id already present or absent, so
                    // repeated checks or unchecks leave the selection unchanged.
                    selectionState.value = if (value) current + tech.id else current - tech.id
                }
            }
            TabletPlannedTechTable(
                list,
                techsSelected,
                drafts,
                applyTechSelection
            )
        }
    }
}

private fun resetTechFilter(state: MutableState<Boolean>) { state.value = false }

@Composable
private fun ConfirmationText(list: List<Tech>, resident: Resident) {
    Text(
        text = "Vous allez valider ${list.size} tâche(s) de maintenance pour ${resident.firstname} ${resident.lastname}."
    )
}

@Composable
private fun ConfirmButton(
    list: List<Tech>,
    dialogVisible: MutableState<Boolean>,
    techsState: MutableState<List<Tech>>,
    counterState: MutableState<Int>,
) {
    // Keyed on list so the lambda is rebuilt when the list changes; without the key it would keep
    // writing the first list into techsState.
    val resetFilterAndOpenConfirm = remember(list) {
        {
            dialogVisible.value = false
            techsState.value = list
            // The counter restarts at zero each time a new list is pushed.
            counterState.value = 0
        }
    }
    Button(
        onClick = resetFilterAndOpenConfirm
    ) { Text("Valider les tâches") }
}

@Composable
private fun CancelButton(state: MutableState<Boolean>) {
    val resetFilterAndOpenConfirm = remember {
        { state.value = false }
    }
    OutlinedButton(onClick = resetFilterAndOpenConfirm) { Text("Annuler") }
}

private fun clearConfirmFlag(state: MutableState<Boolean>) { state.value = false }

@Composable
private fun ActionButton(function: () -> Unit) {
    Button(
        onClick = function
    ) { Text("Confirmer la réinitialisation") }
}

@Composable
private fun ResetButton(state: MutableState<Boolean>) {
    val clearConfirmFlag = remember {
        { state.value = false }
    }
    OutlinedButton(onClick = clearConfirmFlag) {
        Text("Annuler")
    }
}

@Composable
private fun TabletPlannedTechResidentPanel(resident: Resident, label: String, modifier: Modifier) {
    Surface(
        modifier = modifier.fillMaxHeight(),
        shape = RoundedCornerShape(18.dp),
        color = Color.White
    ) {
        Text(label, color = Color(0xFF64748B))
    }
}
