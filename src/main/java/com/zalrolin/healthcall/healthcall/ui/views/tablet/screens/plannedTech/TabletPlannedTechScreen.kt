package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechCategory
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallGreen
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.ResidentInfoCard
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletResidentTaskSelectionLayout
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.rememberTabletPlannedTechList

private val TechBackground = Color(0xFFF8F9FA)

private val TechPanelNeutral = Color(0xFFEAECF1)

internal val TechBlue = Color(0xFF00478A)

internal val TechText = Color(0xFF727780)

internal val TechHeader = Color(0xFFE9F8FC)

internal val TechBorder = Color(0xFFE2E5EB)

// Asks for confirmation before leaving when there is unsaved input.
private fun requestExit(
    onBack: () -> Unit,
    drafts: MutableState<Map<String, TabletTechDraft>>,
    selectedTechIds: MutableState<Set<String>>,
    validationTechs: MutableState<List<Tech>>,
    showDiscardConfirmation: MutableState<Boolean>
) {
    // Any pending selection, draft or validation batch counts as unsaved input and triggers the
    // discard prompt. Otherwise the screen exits immediately.
    if (drafts.value.isNotEmpty() || selectedTechIds.value.isNotEmpty() || validationTechs.value.isNotEmpty()) {
        showDiscardConfirmation.value = true
    } else onBack()
}

@Composable
fun TabletPlannedTechScreen(
    tabletUuid: String,
    clientNumber: String,
    smartphoneUuid: String,
    personnelCode: String,
    clientName: String?,
    resident: Resident,
    presentCollaborators: List<Collaborator>,
    onBack: () -> Unit,
    onCompleted: (Int) -> Unit,
    onPresenceLost: () -> Unit,
    onHealthcallLogoClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val plannedTechState = rememberTabletPlannedTechList(
        smartphoneUuid,
        resident.room,
        resident.id
    )

    val selectedTechIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val categoryFilter = remember { mutableStateOf<TechCategory?>(null) }
    val validationTechs = remember { mutableStateOf<List<Tech>>(emptyList()) }
    val currentIndex = remember { mutableStateOf(0) }
    val drafts = remember { mutableStateOf<Map<String, TabletTechDraft>>(emptyMap()) }
    val showValidationDialog = remember { mutableStateOf(false) }
    val showDiscardConfirmation = remember { mutableStateOf(false) }
    // null means the batch is not finished. Otherwise it holds the number of techs that went
    // through validation.
    val completedIndex = remember { mutableStateOf<Int?>(null) }

    // Completion takes precedence over both validation and selection. It must be tested before
    // validationTechs, which is still non-empty once the last tech is passed.
    val completed = completedIndex.value
    if (completed != null) {
        TabletPlannedTechCompletion(
            resident = resident,
            completedIndex = completed,
            presentCollaborators = presentCollaborators,
            onCompleted = onCompleted,
            onHealthcallLogoClick = onHealthcallLogoClick,
            modifier = modifier
        )
        return
    }
    // While a validation batch is active, this replaces the selection screen. Going back from the
    // first tech empties the batch and returns to selection with drafts and selections kept.
    if (validationTechs.value.isNotEmpty()) {
        // The index is reset to 0 whenever validationTechs is filled, and it only moves within
        // 0..lastIndex, so this lookup stays in bounds while the list is non-empty.
        val tech = validationTechs.value[currentIndex.value]
        // A tech with no recorded input starts from a blank draft. onChange rereads drafts.value
        // when it is called, so consecutive updates build on each other rather than on this
        // snapshot.
        val draft = drafts.value[tech.id] ?: TabletTechDraft()
        TabletPlannedTechValidation(
            tabletUuid = tabletUuid,
            clientNumber = clientNumber,
            smartphoneUuid = smartphoneUuid,
            personnelCode = personnelCode,
            resident = resident,
            tech = tech,
            draft = draft,
            currentIndex = currentIndex.value,
            techCount = validationTechs.value.size,
            onChange = { update ->
                drafts.value = drafts.value + (tech.id to update(drafts.value[tech.id] ?: TabletTechDraft()))
            },
            onPrevious = {
                if (currentIndex.value > 0) currentIndex.value-- else validationTechs.value = emptyList()
            },
            onNext = {
                if (currentIndex.value < validationTechs.value.lastIndex) {
                    currentIndex.value++
                } else {
                    // The tech count is stored before selections and drafts are cleared.
                    // validationTechs keeps its contents, but the completion branch is checked
                    // first and returns, so validation is not shown again.
                    completedIndex.value = validationTechs.value.size
                    selectedTechIds.value = emptySet()
                    drafts.value = emptyMap()
                }
            },
            onPresenceLost = onPresenceLost,
            onHealthcallLogoClick = onHealthcallLogoClick,
            presentCollaborators = presentCollaborators,
            modifier = modifier
        )
        return
    }

    // This follows the order of plannedTechState.techs, not the click order. An id that is no
    // longer in that list is dropped from the batch and the count.
    val selectedTechs = remember(plannedTechState.techs, selectedTechIds.value) {
        plannedTechState.techs.filter { it.id in selectedTechIds.value }
    }
    val filteredTechs = remember(plannedTechState.techs, categoryFilter.value) {
        // A null filter shows every tech. Techs without a category appear only then, because the
        // category list below excludes null.
        plannedTechState.techs.filter { categoryFilter.value == null || it.techCategory == categoryFilter.value }
    }
    val availableCategories = remember(plannedTechState.techs) {
        // This lists each category once, in order of first appearance, for example [A, B, A, null]
        // gives [A, B].
        plannedTechState.techs.mapNotNull { it.techCategory }.distinct()
    }

    TabletResidentTaskSelectionLayout(
        resident.room,
        presentCollaborators,
        TechBackground,
        onHealthcallLogoClick,
        { requestExit(onBack, drafts, selectedTechIds, validationTechs, showDiscardConfirmation) },
        if (selectedTechs.isEmpty()) "Valider" else "Valider (${selectedTechs.size})",
        selectedTechs.isNotEmpty() && personnelCode.isNotBlank(),
        { showValidationDialog.value = true },
        personnelCode.isBlank(),
        { headerModifier ->
            ResidentInfoCard(
                resident = resident,
                clientName = clientName,
                training = "",
                condensed = true,
                initialsSize = 45.dp,
                fullNameTextSize = 17.sp,
                applyNameCapitalization = true,
                modifier = headerModifier
            )
        },
        { contentModifier ->
            TabletTechSelectionContent(
                categories = availableCategories,
                selectedCategory = categoryFilter.value,
                onCategorySelected = { categoryFilter.value = it },
                techItems = filteredTechs.map { tech ->
                    TabletTechSelectionItem(tech = tech, selectionNumber = plannedTechState.selectedTechNumber(tech.id))
                },
                onTechSelected = { tech ->
                    if (!plannedTechState.isPreviouslySelected(tech.id)) {
                        // Techs marked as previously selected cannot be toggled. Deselecting one
                        // also discards its draft, so reselecting it starts blank.
                        if (tech.id in selectedTechIds.value) {
                            selectedTechIds.value = selectedTechIds.value - tech.id
                            drafts.value = drafts.value - tech.id
                        } else {
                            selectedTechIds.value = selectedTechIds.value + tech.id
                        }
                    }
                },
                onRemove = { tech ->
                    selectedTechIds.value = selectedTechIds.value - tech.id
                    drafts.value = drafts.value - tech.id
                },
                modifier = contentModifier
            )
        },
        modifier
    )

    // Confirming copies the current selection into validationTechs, which switches the screen to
    // the validation flow starting at the first tech.
    if (showValidationDialog.value) {
        AlertDialog(
            onDismissRequest = { showValidationDialog.value = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showValidationDialog.value = false
                        validationTechs.value = selectedTechs
                        currentIndex.value = 0
                    }
                ) {
                    Text(
                        text = "Valider",
                        fontSize = 16.sp,
                        color = HealthcallGreen,
                        style = androidx.compose.ui.text.TextStyle(fontWeight = FontWeight.Bold)
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showValidationDialog.value = false }) {
                    Text(
                        text = "Annuler",
                        fontSize = 16.sp
                    )
                }
            },
            title = {
                Text(
                    text = "Confirmer la validation",
                    style = androidx.compose.ui.text.TextStyle(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = HealthcallGreen
                    )
                )
            },
            text = {
                Text(
                    text = "Vous êtes sur le point de confirmer la validation des ${selectedTechs.size} gestes techniques sélectionnés pour ${resident.fullName}.",
                    fontSize = 17.sp,
                    color = Color(0xFF2B2B2B)
                )
            }
        )
    }

    if (showDiscardConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showDiscardConfirmation.value = false },
            confirmButton = {
                TextButton(onClick = onBack) {
                    Text(
                        text = "Confirmer",
                        fontSize = 16.sp,
                        color = HealthcallGreen,
                        style = androidx.compose.ui.text.TextStyle(fontWeight = FontWeight.Bold)
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { showDiscardConfirmation.value = false }) {
                    Text(
                        text = "Annuler",
                        fontSize = 16.sp
                    )
                }
            },
            title = {
                Text(
                    text = "Quitter sans valider ?",
                    style = androidx.compose.ui.text.TextStyle(
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        color = HealthcallGreen
                    )
                )
            },
            text = {
                Text(
                    text = "Les informations saisies seront supprimées.",
                    fontSize = 17.sp,
                    color = Color(0xFF2B2B2B)
                )
            }
        )
    }
}
