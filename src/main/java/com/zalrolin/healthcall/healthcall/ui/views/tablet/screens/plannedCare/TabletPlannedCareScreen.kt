package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletResidentTaskSelectionLayout
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.rememberTabletPlannedCareList

// Planned care screen: the resident's cares are selected, then validated one by one,
// and a completion view is shown once the validation is done.
@Composable
fun TabletPlannedCareScreen(
    tabletUuid: String,
    clientNumber: String,
    smartphoneUuid: String,
    personnelCode: String,
    label: String?,
    resident: Resident,
    presentCollaborators: List<Collaborator>,
    onBack: () -> Unit,
    onCompleted: (Int) -> Unit,
    onPresenceLost: () -> Unit,
    onHealthcallLogoClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val listState = rememberTabletPlannedCareList(
        smartphoneUuid,
        resident.room,
        resident.id
    )
    // Drafts and selections are keyed by care id, so a care's draft survives filter changes and
    // reordering.
    var selectedCareIds by remember { mutableStateOf(emptySet<String>()) }
    var filter by remember { mutableStateOf(TabletCareFilter.ALL) }
    var validationCares by remember { mutableStateOf(emptyList<Care>()) }
    var currentIndex by remember { mutableStateOf(0) }
    var drafts by remember { mutableStateOf(emptyMap<String, TabletCareDraft>()) }
    var showConfirmation by remember { mutableStateOf(false) }
    var showDiscardConfirmation by remember { mutableStateOf(false) }
    var completedIndex by remember { mutableStateOf<Int?>(null) }

    // Leaving with pending work asks for a confirmation first.
    fun requestExit() {
        // Any selection, validation in progress or stored draft counts as pending work.
        if (selectedCareIds.isNotEmpty() || validationCares.isNotEmpty() || drafts.isNotEmpty()) {
            showDiscardConfirmation = true
        } else {
            onBack()
        }
    }

    // The completion view takes precedence over validation and selection; it keeps the count of
    // validated cares until onCompleted is called.
    completedIndex?.let { index ->
        TabletPlannedCareCompletion(
            resident = resident,
            index = index,
            onCompleted = { onCompleted(index) },
            onLogoClick = onHealthcallLogoClick,
            collaborators = presentCollaborators,
            modifier = modifier
        )
        return
    }

    if (validationCares.isNotEmpty()) {
        // currentIndex stays in range because onNext stops at lastIndex and the index is reset to
        // 0 whenever validationCares is replaced.
        val currentCare = validationCares[currentIndex]
        // A care without a draft yet is shown with an empty TabletCareDraft, which is only stored
        // once it changes.
        val currentDraft = drafts[currentCare.id] ?: TabletCareDraft()
        TabletPlannedCareValidation(
            tabletUuid = tabletUuid,
            clientNumber = clientNumber,
            smartphoneUuid = smartphoneUuid,
            personnelCode = personnelCode,
            resident = resident,
            care = currentCare,
            draft = currentDraft,
            index = currentIndex,
            size = validationCares.size,
            onDraftChange = { update ->
                drafts = drafts.toMutableMap().apply {
                    // The update is applied to the latest stored draft, and a new map is assigned
                    // so Compose sees the change.
                    put(currentCare.id, update(drafts[currentCare.id] ?: TabletCareDraft()))
                }
            },
            onNext = {
                if (currentIndex < validationCares.lastIndex) currentIndex += 1
            },
            onSubmit = {
                listState.cares
                    .filter { it.id in selectedCareIds }
                    .forEachIndexed { index, care ->
                        drafts[care.id]?.let { listState.submitCareResult(index, care, it) }
                    }
                completedIndex = validationCares.size
                currentIndex = 0
                validationCares = emptyList()
                selectedCareIds = emptySet()
                drafts = emptyMap()
            },
            onPresenceLost = onPresenceLost,
            onLogoClick = onHealthcallLogoClick,
            collaborators = presentCollaborators,
            modifier = modifier
        )
        // Returning here keeps the selection layout and its dialogs hidden while a validation is
        // running.
        return
    }

    // Selected cares keep the order of listState.cares, not the order they were ticked in, and ids
    // missing from the current list drop out.
    val selectedCares = remember(
        listState.cares,
        selectedCareIds
    ) {
        listState.cares.filter { it.id in selectedCareIds }
    }
    // The filter only narrows what is shown; selectedCareIds is left untouched, so hidden cares
    // stay selected.
    val visibleCares = remember(
        listState.cares,
        filter
    ) {
        listState.cares.filter(filter::matches)
    }

    // The action stays disabled and shown as in progress while personnelCode is blank.
    TabletResidentTaskSelectionLayout(
        room = resident.room,
        collaborators = presentCollaborators,
        backgroundColor = TabletTasksBackground,
        onLogoClick = onHealthcallLogoClick,
        onExit = ::requestExit,
        actionLabel = if (selectedCares.isEmpty()) "Envoyer" else "Valider (${selectedCares.size})",
        actionEnabled = selectedCares.isNotEmpty() && personnelCode.isNotBlank(),
        onAction = {
            showConfirmation = true
        },
        actionInProgress = personnelCode.isBlank(),
        content = { contentModifier ->
            TabletResidentPlanPanel(
                resident = resident,
                room = label,
                modifier = contentModifier
            )
        },
        trailingContent = { trailingModifier ->
            TabletTaskAssignmentPanel(
                listState = listState,
                filter = filter,
                cares = visibleCares,
                selectedCareIds = selectedCareIds,
                onFilterChange = { filter = it },
                onSelectedCareIdsChange = { selectedCareIds = it },
                onDraftChange = { care, draft ->
                    drafts = drafts.toMutableMap().apply { put(care.id, draft) }
                },
                modifier = trailingModifier
            )
        },
        modifier = modifier
    )

    if (showConfirmation) {
        AlertDialog(
            onDismissRequest = { showConfirmation = false },
            confirmButton = {
                ActionButtons {
                    showConfirmation = false
                    // Validation walks a snapshot of the selection taken at confirmation; later
                    // changes to listState.cares do not alter it.
                    validationCares = selectedCares
                    currentIndex = 0
                }
            },
            dismissButton = {
                ActionButtons(
                    onAction = { showConfirmation = false })
            },
            title = {
                Column {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.Send,
                        contentDescription = null,
                        tint = TabletTasksBlue
                    )
                    Text(
                        "Envoyer la validation",
                        fontWeight = FontWeight.Bold,
                        color = TabletTasksTextNeutral
                    )
                }
            },
            text = {
                Text(
                    "${selectedCares.size} soin(s) seront envoyé(s) à ${resident.firstname} ${resident.lastname}."
                )
            }
        )
    }

    // Confirming leaves through onBack directly; the pending state is not cleared here.
    if (showDiscardConfirmation) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirmation = false },
            confirmButton = { ActionButtons(onAction = onBack) },
            dismissButton = { ActionButtons(onAction = { showDiscardConfirmation = false }) },
            title = { Text("Quitter sans envoyer ?") },
            text = { Text("Les soins sélectionnés seront perdus.") }
        )
    }
}

private val TabletTasksBackground = Color(0xFFF8F9FA)
private val TabletTasksPanelNeutral = Color(0xFFEAECF1)
private val TabletTasksPanelBackground = Color(0xFFFFFFFF)
private val TabletTasksTextNeutral = Color(0xFF727780)
private val TabletTasksBlue = Color(0xFF00478A)
private val TabletTasksCyan = Color(0xFF48E0F4)
private val TabletTasksTableHeader = Color(0xFFE9F8FC)
private val TabletTasksBorder = Color(0xFFE2E5EB)
private val TabletTasksBlack = Color(0xFF08090B)
