/*
 * Lets a caregiver pick planned cares for one resident from a filterable table, confirm the choice
 * in a dialog, and then step through the chosen cares one at a time before a completion view
 * appears. The top composable owns all flow state in remembered MutableState holders: selected
 * ids, filter, the list under validation, the step index, drafts keyed by care id, the two dialog
 * flags and the completed count. It hands those holders to small extension helpers and child
 * composables, which change them. Which view appears depends on an order of checks: a non-null
 * completed count comes first, then a non-empty validation list, and otherwise the selection
 * layout. Each step runs through callback-based API clients: dictation and photo upload write into
 * the step's draft, and validation asks for tablet authorization and submits the care only when
 * the caregiver is authorized.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.CareType
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.PhotoApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TabletAuthorizationResponse
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletFooterActions
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletResidentTaskSelectionLayout
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletPlannedCareListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.rememberTabletPlannedCareList
import java.io.File

/**
 * These colors are shared by the composables below. TabletTasksTableHeader also fills checked rows
 * and the selected filter card, and TabletTasksBorder also draws row dividers and card borders.
 */
private val TabletTasksBackground = Color(0xFFF8F9FA)
private val TabletTasksPanelNeutral = Color(0xFFEAECF1)
private val TabletTasksPanelBackground = Color(0xFFFFFFFF)
private val TabletTasksTextNeutral = Color(0xFF727780)
private val TabletTasksBlue = Color(0xFF00478A)
private val TabletTasksCyan = Color(0xFF48E0F4)
private val TabletTasksTableHeader = Color(0xFFE9F8FC)
private val TabletTasksBorder = Color(0xFFE2E5EB)
private val TabletTasksBlack = Color(0xFF08090B)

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
    // The list holder is keyed by smartphone uuid, room and resident id. The code here reads its
    // cares, isLoading and error, and calls or passes its retry.
    val listState = rememberTabletPlannedCareList(
        smartphoneUuid,
        resident.room,
        resident.id
    )
    // Drafts and selections are keyed by care id, so a care's draft survives filter changes and
    // reordering. The holders are handed to the step and dialog helpers below.
    val selectedState = remember { mutableStateOf(emptySet<String>()) }
    // Reading through the delegate subscribes this composable to the holder, so when a helper
    // writes selectedState.value the screen recomposes.
    val selectedCareIds by selectedState
    val filterState = remember { mutableStateOf(TabletCareFilter.ALL) }
    val filter by filterState
    val validationState = remember { mutableStateOf(emptyList<Care>()) }
    val validationCares by validationState
    // The index is only read while validationCares is non-empty, so its value in selection mode
    // does not matter.
    val currentIndexState = remember { mutableStateOf(0) }
    val currentIndex by currentIndexState
    val draftsState = remember { mutableStateOf(emptyMap<String, TabletCareDraft>()) }
    // Declared as a var so that onDraftChange can assign through the delegate. Helpers write the
    // same holder through draftsState.value.
    var drafts by draftsState
    // The two flags control the "Envoyer la validation" dialog and the "Quitter sans envoyer ?"
    // dialog.
    val showConfirmation = remember { mutableStateOf(false) }
    val showDiscardConfirmation = remember { mutableStateOf(false) }
    // Stays null until the last validation step finishes and then holds the number of steps in
    // that run, which switches the screen to the completion view.
    val completedState = remember { mutableStateOf<Int?>(null) }
    val completedCount by completedState

    // The completion view takes priority over both other modes. Because it returns early, neither
    // dialog below is composed while it is shown.
    completedCount?.let { validatedCount ->
        TabletPlannedCareCompletion(
            resident = resident,
            validatedCount = validatedCount,
            onCompleted = { onCompleted(validatedCount) },
            onLogoClick = onHealthcallLogoClick,
            collaborators = presentCollaborators,
            modifier = modifier
        )
        // Returning here skips the selection layout, the remembered selectedCares and
        // visibleCares, and both dialogs.
        return
    }

    // The list becomes non-empty when ConfirmGroupingButton is pressed, and it empties when
    // previousStep leaves step 0 or nextStep finishes the last step.
    if (validationCares.isNotEmpty()) {
        // currentIndex stays in range because nextStep stops at lastIndex, previousStep at 0, and
        // the index is reset to 0 whenever validationCares is replaced.
        val currentCare = validationCares[currentIndex]
        // A care that has no draft yet gets a fresh default draft for display. It is only stored
        // in drafts once onDraftChange runs.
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
                    // The update is applied to the draft stored at call time, not to the captured
                    // currentDraft, so two quick edits do not overwrite each other. A new map is
                    // assigned instead of mutating the old one, so the state holder sees a new
                    // value and recomposes. For example, {a: D1} with a comment update becomes {a:
                    // D1 with that comment}.
                    put(currentCare.id, update(drafts[currentCare.id] ?: TabletCareDraft()))
                }
            },
            onPrevious = { currentIndexState.previousStep(validationState) },
            // Each care is sent by the validation step itself; after the last one the count is
            // kept for the completion view and the list is reloaded.
            onNext = { currentIndexState.nextStep(listState, validationState, completedState, selectedState, draftsState) },
            onPresenceLost = onPresenceLost,
            onLogoClick = onHealthcallLogoClick,
            collaborators = presentCollaborators,
            modifier = modifier
        )
        // Returning keeps the selection layout and its dialogs out of the composition while a care
        // is being validated.
        return
    }

    // The result keeps the order of listState.cares, not the order of clicks. Ticking C and then A
    // in [A, B, C] gives [A, C]. Ids that are missing from a reloaded list drop out of it.
    val selectedCares = remember(
        listState.cares,
        selectedCareIds
    ) {
        listState.cares.filter { it.id in selectedCareIds }
    }
    // The visible rows come only from the filter. The selection is counted against the full list,
    // so a ticked care hidden by the current filter is still validated.
    val visibleCares = remember(
        listState.cares,
        filter
    ) {
        listState.cares.filter(filter::matches)
    }

    // The action stays disabled, with a notice under it, while personnelCode is blank.
    TabletResidentTaskSelectionLayout(
        roomNumber = resident.room,
        presentCollaborators = presentCollaborators,
        backgroundColor = TabletTasksBackground,
        onHealthcallLogoClick = onHealthcallLogoClick,
        onBack = { showDiscardConfirmation.requestExit(onBack, selectedState, validationState, draftsState) },
        primaryLabel = if (selectedCares.isEmpty()) "Envoyer" else "Valider (${selectedCares.size})",
        primaryEnabled = selectedCares.isNotEmpty() && personnelCode.isNotBlank(),
        onPrimaryClick = {
            showConfirmation.openValidationDialog()
        },
        showValidationError = personnelCode.isBlank(),
        leftPanel = { contentModifier ->
            TabletResidentPlanPanel(
                resident = resident,
                staffName = label,
                modifier = contentModifier
            )
        },
        taskContent = { trailingModifier ->
            TabletTaskAssignmentPanel(
                listState = listState,
                filterState = filterState,
                visibleCares = visibleCares,
                selectedState = selectedState,
                draftsState = draftsState,
                modifier = trailingModifier
            )
        },
        modifier = modifier
    )

    // The dialog sits on top of the selection layout, which stays composed under it.
    if (showConfirmation.value) {
        // Confirming copies selectedCares into the validation list. Dismissing or tapping outside
        // only clears the flag and keeps the selection.
        AlertDialog(
            onDismissRequest = { showConfirmation.closeValidationDialog() },
            confirmButton = {
                ConfirmGroupingButton(selectedCares, showConfirmation, validationState, currentIndexState)
            },
            dismissButton = {
                DismissGroupingButton(showConfirmation)
            },
            title = {
                Column {
                    // The icon is decorative, so it has no content description.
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
                PlannedCareConfirmationText(selectedCares, resident)
            }
        )
    }

    // The discard dialog only opens through requestExit when there is something to lose.
    if (showDiscardConfirmation.value) {
        // Confirming calls onBack directly, without clearing the selection or drafts first.
        AlertDialog(
            onDismissRequest = rememberDismissActionDialog(showDiscardConfirmation),
            confirmButton = { ConfirmActionButton(onConfirm = onBack) },
            dismissButton = { DismissActionButton(showDiscardConfirmation) },
            title = { Text("Quitter sans envoyer ?") },
            text = { Text("Les soins sélectionnés seront perdus.") }
        )
    }
}

/**
 * These accessors only read or write .value, so a read made during composition still subscribes
 * the caller to the holder.
 */
private fun MutableState<Set<String>>.selectedIds(): Set<String> = value

private fun MutableState<TabletCareFilter>.filter(): TabletCareFilter = value

private fun MutableState<List<Care>>.cares(): List<Care> = value

private fun MutableState<Int>.currentIndex(): Int = value

/**
 * The only writer of the step index apart from ConfirmGroupingButton, which resets it to 0.
 */
private fun MutableState<Int>.setCurrentIndex(value: Int) {
    this.value = value
}

private fun MutableState<Map<String, TabletCareDraft>>.drafts(): Map<String, TabletCareDraft> = value

/**
 * Shared by openValidationDialog and closeValidationDialog, which are the only writers of the
 * confirmation flag apart from ConfirmGroupingButton and DismissGroupingButton.
 */
private fun MutableState<Boolean>.setShowValidationDialog(value: Boolean) {
    this.value = value
}

/**
 * The receiver is the discard-dialog flag. The screen exits at once only when nothing is selected,
 * no validation list is active and no draft reports hasResponse. Otherwise the flag is raised so
 * the user can confirm.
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
        it.hasResponse
    }
    // A single ticked care with nothing typed is enough to make hasSelection true and open the
    // dialog.
    if (!hasSelection && !hasCares && !hasDrafts) {
        onExit()
    } else {
        // This sets the receiver, which is the discard-dialog flag, not any of the three holders
        // passed in.
        value = true
    }
}

// Going back from the first care leaves the validation flow.
private fun MutableState<Int>.previousStep(caresState: MutableState<List<Care>>) {
    // Leaving from step 0 only clears the validation list. Selection and drafts are kept, so
    // confirming again shows the comments typed earlier.
    if (currentIndex() == 0) {
        caresState.value = emptyList()
    } else {
        // Never goes below 0, because index 0 is handled by the branch above.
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
    // With three cares, the last index is 2, so pressing next on step 2 ends the run, and steps 0
    // and 1 just advance.
    if (currentIndex() == caresState.cares().lastIndex) {
        // The count is the size of the list, so it includes optional steps that were advanced
        // without sending anything. Three steps give a count of 3.
        savedCountState.value = caresState.cares().size
        // The count is set before the list is cleared, so on the next composition the completion
        // check wins over the selection layout.
        caresState.value = emptyList()
        selectedState.value = emptySet()
        draftsState.value = emptyMap()
        // Asks the list holder to load again after selection and drafts are emptied, so a later
        // return to selection starts from fresh data.
        listState.retry()
    } else {
        // Never passes lastIndex, because the last step is handled by the branch above.
        setCurrentIndex(currentIndex() + 1)
    }
}

/**
 * Called by the primary button, which is only enabled with at least one selected care and a
 * non-blank personnelCode.
 */
private fun MutableState<Boolean>.openValidationDialog() {
    setShowValidationDialog(true)
}

/**
 * Used as the dialog's onDismissRequest, so tapping outside or pressing back closes it and keeps
 * the selection.
 */
private fun MutableState<Boolean>.closeValidationDialog() {
    setShowValidationDialog(false)
}

// The screen's label is the caregiver's name, shown as the panel's heading.
@Composable
private fun TabletResidentPlanPanel(resident: Resident, staffName: String?, modifier: Modifier = Modifier) {
    // Passes the label through unchanged. A null or blank label is replaced further down.
    TabletPlannedCareResidentPanel(resident, staffName, modifier)
}

/**
 * Shows filter cards above a panel that holds either a spinner, an error, an empty message or the
 * care table, depending on listState.
 */
@Composable
private fun TabletTaskAssignmentPanel(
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
        // The filters appear only once a non-empty list has loaded without error, so their counts
        // always describe a complete list.
        if (!listState.isLoading && listState.error == null && listState.cares.isNotEmpty()) {
            TabletPlannedCareFilters(
                filterState.filter(),
                listState.cares,
                { filterState.value = it }
            )
            Spacer(modifier = Modifier.height(16.dp))
        }
        // weight(1f) gives the panel whatever height is left under the filters, which keeps the
        // LazyColumn inside bounded.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = TabletTasksPanelBackground
        ) {
            // The order of the checks matters: loading wins over an error, and an error wins over
            // an empty list.
            when {
                listState.isLoading -> TabletPlannedCareLoading()
                listState.error != null -> TabletPlannedCareError(
                    listState.error,
                    listState.retry
                )

                listState.cares.isEmpty() -> TabletPlannedCareEmpty()
                else -> {
                    val selectedIds = selectedState.selectedIds()
                    // The table draws only the filtered cares, but the toggle edits the full
                    // selection set. Adding an id that is already there, or removing one that is
                    // absent, leaves the set unchanged.
                    TabletPlannedCareTable(
                        visibleCares,
                        selectedIds,
                        draftsState.drafts()
                    ) { care, selected ->
                        selectedState.value =
                            if (selected) selectedState.selectedIds() + care.id
                            else selectedState.selectedIds() - care.id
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
    // Only cares whose photo code maps to REQUIRED are counted. Codes that fromCode does not map
    // to REQUIRED are left out.
    val photoCount = cares.count { ActageInputType.fromCode(it.photo) == ActageInputType.REQUIRED }
    val lateCount = cares.count { it.delay.isPast }
    // With 3 cares, one requiring a photo and none late, the text has the opening sentence plus
    // the photo line only.
    Text(
        buildString {
            append("Vous allez valider ${cares.size} tâche(s) pour ${resident.firstname} ${resident.lastname}.")
            // Each extra line is added only when its count is positive, so a plain selection
            // produces one sentence.
            if (photoCount > 0) {
                append("\n$photoCount photo(s) obligatoire(s) seront demandées.")
            }
            if (lateCount > 0) {
                append("\n$lateCount tâche(s) sont en retard.")
            }
        }
    )
}

// Closes the grouping dialog and restarts the list of cares from its first entry.
@Composable
private fun ConfirmGroupingButton(
    cares: List<Care>,
    showGroupingDialog: MutableState<Boolean>,
    groupedCares: MutableState<List<Care>>,
    groupedCareIndex: MutableState<Int>,
) {
  // The click lambda is remembered per cares list, so a changed selection builds a new lambda that
  // captures the new list. The holders come from the parent's remember and stay the same objects.
  Button(
      onClick = remember(
        cares,
      ) {
        {
          // Order: the dialog closes, then the list is set, which moves the screen into
          // validation, and the index starts again at the first care.
          showGroupingDialog.value = false
          groupedCares.value = cares
          groupedCareIndex.value = 0
        }
      },
  ) {
    Text("Valider")
  }
}

@Composable
private fun DismissGroupingButton(
    showGroupingDialog: MutableState<Boolean>,
) {
  // Cancelling only lowers the flag, so the selection and drafts stay as they were.
  OutlinedButton(
      onClick = remember {
        {
          showGroupingDialog.value = false
        }
      },
  ) {
    Text("Annuler")
  }
}

/**
 * Returns a close action remembered per holder, which the discard dialog uses for tapping outside
 * or pressing back.
 */
@Composable
private fun rememberDismissActionDialog(
    showActionDialog: MutableState<Boolean>,
) = remember(
  showActionDialog,
) {
  {
    showActionDialog.value = false
  }
}

@Composable
private fun ConfirmActionButton(
    onConfirm: () -> Unit,
) {
  // Calls onConfirm without lowering the dialog flag. Leaving the screen is what removes the
  // dialog.
  Button(
      onClick = onConfirm,
  ) {
    Text("Confirmer")
  }
}

@Composable
private fun DismissActionButton(
    showActionDialog: MutableState<Boolean>,
) {
  // Only lowers the flag, so the user stays on the selection screen with everything kept.
  OutlinedButton(
      onClick = remember {
        {
          showActionDialog.value = false
        }
      },
  ) {
    Text("Annuler")
  }
}

@Composable
private fun TabletPlannedCareResidentPanel(
    resident: Resident,
    staffName: String?,
    modifier: Modifier = Modifier,
) {
  // trim only removes outer spaces. An empty last name turns "Ana " into "Ana", and an empty first
  // name turns " Diaz" into "Diaz".
  val fullName =
      listOf(resident.firstname, resident.lastname)
          .joinToString(" ")
          .trim()
  // A null, empty or whitespace-only label shows the fallback text instead.
  val shownStaffName = staffName?.takeIf { it.isNotBlank() } ?: "Personnel identifié"
  // The sentence is built as one AnnotatedString, and only the name and the room are drawn in blue
  // spans.
  val title = buildAnnotatedString {
    append("Voici les tâches relatives au résident ")
    withStyle(SpanStyle(color = TabletTasksBlue)) {
      append(fullName)
    }
    append(" à la ")
    withStyle(SpanStyle(color = TabletTasksBlue)) {
      append("chambre ${resident.room}")
    }
    append(" que vous pouvez effectuer.")
  }
  Surface(
      modifier = modifier.fillMaxHeight(),
      shape = RoundedCornerShape(16.dp),
      color = TabletTasksPanelBackground,
  ) {
    // The staff name goes into the residentName slot as the heading, and the resident sentence
    // goes into residentSubtitle.
    TabletPlannedCareResidentPanelContent(shownStaffName, title)
  }
}

/** Resident panel: a header band, a circular badge, then the resident name and subtitle. */
@Composable
private fun TabletPlannedCareResidentPanelContent(
    residentName: String,
    residentSubtitle: AnnotatedString,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        // An empty 72 dp band across the top of the panel.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            color = TabletTasksPanelNeutral,
        ) {
        }

        // Fills the space under the band and centers the badge and texts vertically, with 32 dp
        // between them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // An empty circular badge whose border uses the screen background color.
            Surface(
                modifier = Modifier.size(144.dp),
                shape = CircleShape,
                color = TabletTasksPanelNeutral,
                border = BorderStroke(4.dp, TabletTasksBackground),
            ) {
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The heading, which receives the staff name from TabletPlannedCareResidentPanel.
                Text(
                    text = residentName,
                    color = TabletTasksBlue,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                // An explicit color is set here, so the name and room keep their blue only if the
                // annotated spans take precedence over the text color.
                Text(
                    text = residentSubtitle,
                    color = TabletTasksTextNeutral,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 20.sp,
                        lineHeight = 26.sp,
                    ),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

@Composable
private fun TabletPlannedCareFilters(
    selectedFilter: TabletCareFilter,
    cares: List<Care>,
    onFilterSelected: (TabletCareFilter) -> Unit
) {
    // Both counts are recomputed only when the cares list changes. "Tous" shows cares.size, so it
    // always equals the sum of the two type counts.
    val medicationCount = remember(cares) { cares.count { it.type == CareType.MEDICATION } }
    val prestationCount = remember(cares) { cares.count { it.type == CareType.PRESTATION } }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Each card reports its own filter value. The parent writes it into filterState, which
        // recomputes visibleCares.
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

@Composable
private fun TabletPlannedCareFilterCard(
    label: String,
    count: Int,
    iconRes: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    // The selected card gets the table-header fill and a cyan border, and the others are white
    // with the neutral border.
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
            // The icon is decorative. It turns cyan when selected and uses a fixed dark tint
            // otherwise.
            Icon(
                painter = painterResource(iconRes),
                contentDescription = null,
                tint = if (selected) TabletTasksCyan else Color(0xFF1E1B20),
                modifier = Modifier.size(32.dp)
            )
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // The label is cut to one line with an ellipsis when the card is too narrow.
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
                // The count is centered across the full width of the column.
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

/**
 * Stacks a fixed header over a LazyColumn of rows that share the same column weights.
 */
@Composable
private fun TabletPlannedCareTable(cares: List<Care>, selectedIds: Set<String>, drafts: Map<String, TabletCareDraft>, onCareChecked: (Care, Boolean) -> Unit) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start, modifier = Modifier.fillMaxSize()) {
        TabletPlannedCareTableHeader()
        // fillMaxSize keeps the LazyColumn within the height given by the surrounding Surface.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            TabletPlannedCareLazyContent(cares, selectedIds, onCareChecked, drafts)
        }
    }
}

/**
 * Rows are keyed by care id, so checked rows keep their identity when the filter or a reload
 * changes positions. LazyColumn requires unique keys, so two cares with the same id would make it
 * throw.
 */
private fun LazyListScope.TabletPlannedCareLazyContent(cares: List<Care>, selectedIds: Set<String>, onCareChecked: (Care, Boolean) -> Unit, drafts: Map<String, TabletCareDraft>) {
    items(cares, key = ::TabletPlannedCareCareKey) { care ->
        TabletPlannedCareItemContent(care, selectedIds, onCareChecked, drafts)
    }
}

/**
 * Returns the id as the key, so uniqueness in the table depends only on care ids.
 */
private fun TabletPlannedCareCareKey(care: Care): Any {
    return care.id
}

/**
 * Draws the row of one care; the checked state comes only from selectedCareIds.
 */
@Composable
private fun TabletPlannedCareItemContent(
    care: Care,
    selectedCareIds: Set<String>,
    onCareChecked: (Care, Boolean) -> Unit,
    drafts: Map<String, TabletCareDraft>
) {
    // The checked state is derived on every composition, so a row never holds its own selection
    // state.
    val isChecked = care.id in selectedCareIds
    // The whole row toggles the care by sending the opposite of isChecked, and the Checkbox sends
    // its own new value. Both reach the same onCareChecked.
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
            // The Checkbox reports the new value directly, which matches the row click because
            // both start from isChecked.
            Checkbox(
                checked = isChecked,
                onCheckedChange = { onCareChecked(care, it) }
            )
        }
        // These cell weights must match the header row, or the columns will not line up.
        TabletCareTableCell(care.type.tabletLabel, 1.7f)
        TabletCareTableCell(care.action, 2.2f)
        // A blank quantity is shown as a dash, so the cell is never empty.
        TabletCareTableCell(care.quantity.ifBlank { "—" }, 0.9f)
        // The comment comes from this care's draft and is trimmed. A missing draft or a blank
        // comment shows "À renseigner" in the neutral color, and "  ok " shows "ok" in black.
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
    // The divider follows each row inside the same item, so it scrolls with its row.
    HorizontalDivider(color = TabletTasksBorder)
}

@Composable
private fun TabletPlannedCareTableHeader() {
    // The header weights 0.8, 1.7, 2.2, 0.9 and 1.8 mirror the row layout, so changing one side
    // means changing the other.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(TabletTasksTableHeader)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The header cells reuse the row cell with a SemiBold weight.
        TabletCareTableCell("Sélection", 0.8f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Type", 1.7f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Action", 2.2f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Quantité", 0.9f, fontWeight = FontWeight.SemiBold)
        TabletCareTableCell("Commentaire", 1.8f, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Declared on RowScope so that weight can be used. Each cell takes its share of the row width.
 */
@Composable
private fun RowScope.TabletCareTableCell(
    text: String,
    weight: Float,
    fontWeight: FontWeight = FontWeight.Normal
) {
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

/**
 * A when with no else branch, so every CareType entry must have a label here.
 */
private val CareType.tabletLabel
    get() = when (this) {
        CareType.MEDICATION -> "Médication"
        CareType.PRESTATION -> "Prestation"
    }

/**
 * Centered spinner, shown while listState.isLoading is true.
 */
@Composable
private fun TabletPlannedCareLoading() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        CircularProgressIndicator(color = TabletTasksBlue)
    }
}

/**
 * Shown when the loaded list has no cares and there is no error.
 */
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

/**
 * The final message and a single button that sends the caller back to its resident list through
 * onNextResident.
 */
@Composable
private fun TabletPlannedCareCompletionContent(
    validatedCount: Int,
    resident: Resident,
    onNextResident: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(48.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Decorative check icon with a fixed green tint.
        Icon(
            painter = painterResource(R.drawable.check),
            contentDescription = null,
            tint = Color(0xFF16803A),
            modifier = Modifier.size(84.dp)
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text("Tâches validées", color = TabletTasksBlue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(12.dp))
        Text(
            "$validatedCount tâche(s) ont été validée(s) pour ${resident.firstname} ${resident.lastname}.",
            color = TabletTasksTextNeutral,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(36.dp))
        // onNextResident is wired to onCompleted, which reports the validated count upward.
        Button(
            onClick = onNextResident,
            modifier = Modifier
                .width(300.dp)
                .height(60.dp),
            colors = ButtonDefaults.buttonColors(containerColor = TabletTasksBlue),
            content = {
                Text("Retour aux résidents")
            }
        )
    }
}

/**
 * One step of the planned-care walkthrough. index and size are only passed to the card for
 * display, and moving between steps is left to onPrevious and onNext.
 */
@Composable
private fun TabletPlannedCareValidation(
    tabletUuid: String,
    clientNumber: String,
    smartphoneUuid: String,
    personnelCode: String,
    resident: Resident,
    care: Care,
    draft: TabletCareDraft,
    index: Int,
    size: Int,
    onDraftChange: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    onPresenceLost: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onLogoClick: () -> Unit,
    collaborators: List<Collaborator>,
    modifier: Modifier = Modifier
) {
    // The busy flags are keyed on care.id, so moving to another care clears a spinner left by the
    // previous one.
    val transcribing = remember(care.id) { mutableStateOf(false) }
    // Each step gets its own busy flags, so one care's upload cannot block the next care.
    val sendingPhoto = remember(care.id) { mutableStateOf(false) }
    val validating = remember(care.id) { mutableStateOf(false) }
    // Null means no message. Keyed on care.id like the flags, so it resets when the care changes.
    val errorState = remember(care.id) { mutableStateOf<String?>(null) }
    // Unknown photo codes fall back to DISABLED.
    val inputType = remember(care.id, care.photo) {
        ActageInputType.fromCode(care.photo) ?: ActageInputType.DISABLED
    }

    // The header is at the top, the card takes the remaining height, and a 16 dp gap is left at
    // the bottom.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        // The header is redrawn on each step with the same room, collaborators and live date-time.
        TabletHeader(
            roomNumber = resident.room,
            presentCollaborators = collaborators,
            dateTime = rememberTabletDateTime(),
            onHealthcallLogoClick = onLogoClick
        )
        Spacer(modifier = Modifier.height(20.dp))
        // weight(1f) stretches the card so that its footer, pushed down by a weighted spacer,
        // reaches the bottom.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            // The card's back and next actions are the step navigation. Back goes back one step
            // and next moves forward once the care is validated.
            TabletPlannedCareValidationCard(
                index = index,
                total = size,
                care = care,
                draft = draft,
                type = inputType,
                onDraftUpdate = onDraftChange,
                transcribing = transcribing,
                errorState = errorState,
                smartphoneUuid = smartphoneUuid,
                resident = resident,
                sendingPhoto = sendingPhoto,
                onBack = onPrevious,
                validating = validating,
                tabletUuid = tabletUuid,
                clientNumber = clientNumber,
                personnelCode = personnelCode,
                onPresenceLost = onPresenceLost,
                onNext = onNext,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Shows the list holder's error text with a retry button wired to listState.retry.
 */
@Composable
private fun TabletPlannedCareError(
    message: String,
    onRetry: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "Impossible de charger les tâches.",
            style = MaterialTheme.typography.titleLarge,
            color = MaterialTheme.colorScheme.error
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = message,
            textAlign = TextAlign.Center,
            color = TabletTasksTextNeutral
        )
        Spacer(modifier = Modifier.height(16.dp))
        // Retry is handed in from listState, so loading again is up to the list holder.
        Button(onClick = onRetry) {
            Text(text = "Réessayer")
        }
    }
}

/**
 * The suppression covers the composable's capitalized function name.
 */
@Suppress("FunctionName")
@Composable
private fun TabletPlannedCareCompletion(
    resident: Resident,
    validatedCount: Int,
    onCompleted: () -> Unit,
    onLogoClick: () -> Unit,
    collaborators: List<Collaborator>,
    modifier: Modifier = Modifier
) {
    // Mirrors the selection layout: the header on top, then a white card that fills the rest.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TabletTasksBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The resident's room fills the header's room label.
        TabletHeader(
            roomNumber = resident.room,
            presentCollaborators = collaborators,
            dateTime = rememberTabletDateTime(),
            onHealthcallLogoClick = onLogoClick
        )
        // Same 20 dp gap as the validation view, so the header does not jump between views.
        Spacer(modifier = Modifier.height(20.dp))
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            TabletPlannedCareCompletionContent(
                validatedCount = validatedCount,
                resident = resident,
                onNextResident = onCompleted
            )
        }
    }
}

// Flows that transcribe a comment, upload a photo, submit a completed care
// task and check the caregiver's presence before submitting.

private fun transcribeAudio(
    sessionToken: String,
    resident: Resident,
    transcribing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftChanged: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    waveId: String,
) {
    // The flag is raised and the old error cleared before the request, and both callbacks lower
    // the flag again. The draft update goes through the onDraftChanged passed in, which the screen
    // built around the care shown when the dictation arrived.
    transcribing.value = true
    errorMessage.value = null
    // The smartphone uuid is sent as uuid, waveId as audioFileBase64 and the room as number. A
    // response that does not decode as TranscriptionResult ends up in onFailure with the exception
    // message.
    GroovitApiClient.postWaveForCare(
        uuid = sessionToken,
        audioFileBase64 = waveId,
        number = resident.room,
        onSuccess = { response ->
            runCatching { GroovitApiClient.json.decodeFromString(TranscriptionResult.serializer(), response) }
                .onSuccess { transcription ->
                    onDraftChanged { draft ->
                        draft.copy(comment = transcription.text, audio = transcription.audio)
                    }
                }
                .onFailure { errorMessage.value = "Transcription invalide : ${it.message}" }
            transcribing.value = false
        },
        onError = {
            errorMessage.value = "Impossible de transcrire le commentaire : $it"
            transcribing.value = false
        },
    )
}

private fun uploadPhoto(
    sessionToken: String,
    uploading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftChanged: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    file: File,
) {
    // Same pattern as transcribeAudio: the busy flag is on before the call and off in both
    // callbacks, and the old error is cleared first.
    uploading.value = true
    errorMessage.value = null
    // A decoded PhotoApiResponse fills photoToken and photoUrl. The token is what submitCare sends
    // later, and the URL drives the thumbnail.
    GroovitApiClient.postCarePhoto(
        uuid = sessionToken,
        file = file,
        onSuccess = { response ->
            runCatching { GroovitApiClient.json.decodeFromString(PhotoApiResponse.serializer(), response) }
                .onSuccess { photo ->
                    onDraftChanged { draft -> draft.copy(photoToken = photo.photo, photoUrl = photo.url) }
                }
                .onFailure { errorMessage.value = "Réponse photo invalide : ${it.message}" }
            uploading.value = false
        },
        onError = {
            errorMessage.value = "Impossible d'envoyer la photo : $it"
            uploading.value = false
        },
    )
}

/**
 * Does not raise the busy flag itself. validateCare has already raised it, and the flag stays on
 * until this call answers.
 */
private fun submitCare(
    sessionToken: String,
    care: Care,
    staffId: String,
    draft: TabletCareDraft,
    onSubmitted: () -> Unit,
    submitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // personnelCode goes out as code and the uploaded token as photo, and isPast is taken from the
    // care's delay at send time.
    GroovitApiClient.postSelectedCare(
        uuid = sessionToken,
        id = care.id,
        idCaresPlanning = care.idCaresPlanning,
        code = staffId,
        comment = draft.comment,
        audio = draft.audio,
        photo = draft.photoToken,
        isPast = care.delay.isPast,
        onSuccess = {
            submitting.value = false
            onSubmitted()
        },
        onError = {
            errorMessage.value = "Impossible de valider la tâche : $it"
            submitting.value = false
        },
    )
}

/**
 * Checks in order: the required-photo rule locally, then presence through authorize, then the
 * submit. Only a successful submit calls onSubmitted, which is the step's onNext.
 */
private fun validateCare(
    type: ActageInputType,
    draft: TabletCareDraft,
    tabletToken: String,
    userId: String,
    staffId: String,
    errorMessage: MutableState<String?>,
    busy: MutableState<Boolean>,
    onAbsent: () -> Unit,
    sessionToken: String,
    care: Care,
    onSubmitted: () -> Unit,
) {
    // A REQUIRED care with a blank photoToken stops here with a message. The busy flag was never
    // raised, so the buttons stay enabled.
    if (type == ActageInputType.REQUIRED && draft.photoToken.isBlank()) {
        errorMessage.value = "Une photo est obligatoire pour cette tâche."
        return
    }

    // Raised before authorize and, on the authorized path, kept on through submitCare until that
    // call answers.
    busy.value = true
    errorMessage.value = null
    // Argument mapping from the card: tabletUuid becomes tabletToken, clientNumber becomes userId
    // and personnelCode becomes staffId.
    GroovitTabletApiClient.authorize(
        tabletUuid = tabletToken,
        clientNumber = userId,
        personnelCode = staffId,
        onSuccess = { response ->
            runCatching { GroovitApiClient.json.decodeFromString(TabletAuthorizationResponse.serializer(), response) }
                .onSuccess { authorization ->
                    if (authorization.authorized) {
                        // The caregiver is still present, so the care is sent. submitCare clears
                        // the flag when it finishes.
                        submitCare(sessionToken, care, staffId, draft, onSubmitted, busy, errorMessage)
                    } else {
                        // The flag is cleared before onAbsent, so the step is not left busy if the
                        // caller stays on it.
                        busy.value = false
                        errorMessage.value = "Le soignant n’est plus présent dans la chambre."
                        onAbsent()
                    }
                }
                .onFailure {
                    // A response that cannot be decoded stops the flow without calling onAbsent.
                    busy.value = false
                    errorMessage.value = "Vérification de présence invalide : ${it.message}"
                }
        },
        onError = {
            errorMessage.value = "Impossible de vérifier la présence : $it"
            busy.value = false
        },
    )
}

// Content of one validation step: care details, comment input, progress,
// attached photo, error message and footer actions.
@Composable
private fun TabletPlannedCareValidationCard(
    index: Int,
    total: Int,
    care: Care,
    draft: TabletCareDraft,
    type: ActageInputType,
    onDraftUpdate: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    transcribing: MutableState<Boolean>,
    errorState: MutableState<String?>,
    smartphoneUuid: String,
    resident: Resident,
    sendingPhoto: MutableState<Boolean>,
    onBack: () -> Unit,
    validating: MutableState<Boolean>,
    tabletUuid: String,
    clientNumber: String,
    personnelCode: String,
    onPresenceLost: () -> Unit,
    onNext: () -> Unit
) {
    // Details are at the top, the comment input is in the middle, and the footer is pushed to the
    // bottom by a weighted spacer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The step number is 1-based for display: index 0 of 3 reads "Validation 1 sur 3".
        Text("Validation ${index + 1} sur $total", color = Color(0xFF074987), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(20.dp))
        Text(care.type.tabletLabel, color = Color(0xFF697386), style = MaterialTheme.typography.titleMedium)
        Text(care.action, color = Color(0xFF074987), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The quantity line is shown only when the quantity is non-blank.
        if (care.quantity.isNotBlank()) Text("Quantité : ${care.quantity}", style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        // The comment is marked mandatory only for REQUIRED, and the photo is turned off only
        // for DISABLED. A dictation is sent for transcription, whose text fills the comment, and
        // a photo is uploaded, whose token and URL go into the draft.
        CommentSection(
            modifier = Modifier.fillMaxWidth(),
            comment = draft.comment,
            needsComment = type == ActageInputType.REQUIRED,
            isPhotoDisabled = type == ActageInputType.DISABLED,
            onCommentChange = remember(onDraftUpdate) { { text -> onDraftUpdate { it.copy(comment = text) } } },
            onAudioReceived = remember(transcribing, errorState, smartphoneUuid, resident, onDraftUpdate) { { audio -> transcribeAudio(smartphoneUuid, resident, transcribing, errorState, onDraftUpdate, audio) } },
            onPhotoReceived = remember(sendingPhoto, errorState, smartphoneUuid, onDraftUpdate) { { file -> uploadPhoto(smartphoneUuid, sendingPhoto, errorState, onDraftUpdate, file) } },
            showCameraButton = type != ActageInputType.DISABLED
        )
        // One spinner row covers both uploads. When both run, the transcription label is shown.
        if (transcribing.value || sendingPhoto.value) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(if (transcribing.value) "Transcription en cours…" else "Envoi de la photo…")
            }
        }
        // The thumbnail appears only after a photo upload has set photoUrl in the draft.
        draft.photoUrl?.let {
            Spacer(Modifier.height(12.dp))
            AsyncImage(model = it, contentDescription = "Photo associée", modifier = Modifier.size(92.dp).border(1.dp, Color(0xFFE2E8F0)))
        }
        // Shows the latest message from any of the flows. Each flow clears it when it starts.
        errorState.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // Takes all leftover height, so the footer sits at the bottom of the card.
        Spacer(Modifier.weight(1f))
        // Back is disabled while any request runs, but next is disabled only while validating. The
        // next label shows "Validation…" first, then "Terminer" on the last step, and "Valider et
        // suivre" otherwise.
        TabletFooterActions(
            backLabel = if (index == 0) "Retour à la sélection" else "Précédent",
            onBack = onBack,
            nextLabel = if (validating.value) "Validation…" else if (index == total - 1) "Terminer" else "Valider et suivre",
            onNext = remember(type, draft, errorState, validating, tabletUuid, clientNumber, personnelCode, smartphoneUuid, care, onPresenceLost, onNext) { {
                // An OPTIONAL step with no response advances straight away. Every other case,
                // including an optional step that has a response, needs a non-blank comment, and
                // only a non-blank comment starts the validation.
                if (type == ActageInputType.OPTIONAL && !draft.hasResponse) onNext()
                else if (draft.comment.isBlank()) errorState.value = "Une réponse est nécessaire."
                else {
                    // smartphoneUuid is passed as the session token, and onNext runs only after
                    // the submit succeeds.
                    validateCare(type, draft, tabletUuid, clientNumber, personnelCode, errorState, validating, onPresenceLost, smartphoneUuid, care, onNext)
                }
            } },
            enabledBack = !(validating.value || transcribing.value || sendingPhoto.value),
            enabledNext = !validating.value
        )
    }
}

/**
 * Full-HD tablet preview of image-and-caption cards, separate from the screen itself.
 */
@Preview(
    name = "Soins planifiés tablette",
    widthDp = 1920,
    heightDp = 1080,
    showBackground = true,
)
@Composable
private fun TabletPlannedCareScreenPreview() {
    // Wraps the preview in the app theme so MaterialTheme typography applies.
    HealthcallTheme(false) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text("Sélection Toilette", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // FlowRow wraps the 140 dp cards onto new lines when the width runs out.
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Top)
            ) {
                // Each card passes imageLabel as the image's content description and label as the
                // visible caption.
                AnnotatedEmojiButton(
                    modifier = Modifier.width(140.dp),
                    imageUrl = "",
                    imageLabel = "lave le corps",
                    label = "Se laver le corps avec la douche"
                )
                AnnotatedEmojiButton(
                    modifier = Modifier.width(140.dp),
                    imageUrl = "",
                    imageLabel = "se brosse les dents",
                    label = "Se brosser les dents"
                )
                AnnotatedEmojiButton(
                    modifier = Modifier.width(140.dp),
                    imageUrl = "",
                    imageLabel = "shampoing",
                    label = "Shampooiner les cheveux dans le lavabo"
                )
            }
        }
    }
}

// An image with its caption under it, on a white card; imageLabel describes the image.
@Composable
private fun AnnotatedEmojiButton(
    modifier: Modifier = Modifier,
    imageUrl: String,
    imageLabel: String,
    label: String
) {
    // A fixed white card with the shared border color, sized by the caller's modifier.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
        border = BorderStroke(1.dp, TabletTasksBorder)
    ) {
        Column(
            modifier = Modifier.padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The caller's imageUrl goes straight to AsyncImage as the model.
            AsyncImage(model = imageUrl, contentDescription = imageLabel, modifier = Modifier.size(72.dp))
            Text(label, color = TabletTasksBlue, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

// Preview content: mock resident, no collaborators and no-op callbacks.
@Preview(widthDp = 1920, heightDp = 1080, showBackground = true)
@Composable
private fun TabletPlannedCareScreenMockPreview() {
    // Arguments are positional: tablet uuid, client number, phone uuid, personnelCode, label,
    // resident, collaborators, then onBack, onCompleted, onPresenceLost and onHealthcallLogoClick.
    // A non-blank personnelCode lets the primary action enable once cares are selected.
    TabletPlannedCareScreen(
        "tablet-preview",
        "client-preview",
        "phone-preview",
        "1234",
        "Camille Durand",
        mockResident,
        emptyList<Collaborator>(),
        { },
        { },
        { },
        { }
    )
}
