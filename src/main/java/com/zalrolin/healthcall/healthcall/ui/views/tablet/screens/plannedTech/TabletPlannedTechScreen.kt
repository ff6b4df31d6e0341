/*
 * Runs the tablet flow for a resident's planned maintenance tasks (techs): pick techs in a table
 * that can be filtered by category, then walk through each picked tech to add a comment, a voice
 * transcription or a photo, and validate it, then show a completion count. TabletPlannedTechScreen
 * owns all flow state: the checked ids, a map of drafts keyed by tech id, the list being validated
 * with its current index, and the completed count. On every composition it shows exactly one view,
 * chosen from that state in a fixed order. In the table, rows add or remove ids and drop drafts.
 * The validation step edits drafts through update functions. Its footer calls validateTech, which
 * checks required inputs, confirms presence through authorize, posts the tech and advances the
 * index on success.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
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
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.PhotoApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TabletAuthorizationResponse
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechCategory
import com.zalrolin.healthcall.healthcall.data.model.TechInputType
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallGreen
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.ResidentInfoCard
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletFooterActions
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletResidentTaskSelectionLayout
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletPlannedTechListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.rememberTabletPlannedTechList
import java.io.File

/**
 * Background behind the selection layout, the validation step and the completion screen; being
 * private, only this file uses it.
 */
private val TechBackground = Color(0xFFF8F9FA)

/**
 * Fill of the round avatar in TabletPlannedTechResidentPanel.
 */
private val TechPanelNeutral = Color(0xFFEAECF1)

/**
 * Internal, so other files of the same module may use it too; here it colors table text, step
 * titles, the loading indicator and the completion button.
 */
internal val TechBlue = Color(0xFF00478A)

internal val TechText = Color(0xFF727780)

/**
 * Fills both the table header row and selected rows, so a checked row takes the header's color.
 */
internal val TechHeader = Color(0xFFE9F8FC)

/**
 * Used for the divider under each table row and the border around the photo thumbnail.
 */
internal val TechBorder = Color(0xFFE2E5EB)

// Asks for confirmation before leaving when there is unsaved input.
private fun requestExit(
    onBack: () -> Unit,
    drafts: MutableState<Map<String, TabletTechDraft>>,
    selectedTechIds: MutableState<Set<String>>,
    validationTechs: MutableState<List<Tech>>,
    showDiscardConfirmation: MutableState<Boolean>
) {
    // Any one non-empty value counts as unsaved input. For example, one checked tech with no draft
    // still opens the dialog. Only the flag is set here. The dialog at the end of
    // TabletPlannedTechScreen calls onBack on confirm and leaves these states unchanged.
    if (drafts.value.isNotEmpty() || selectedTechIds.value.isNotEmpty() || validationTechs.value.isNotEmpty()) {
        showDiscardConfirmation.value = true
    } else onBack()
}

/**
 * The view is chosen in this order: completion if completedCount is set, then the validation step
 * if validationTechs is non-empty, otherwise the selection layout with its two dialogs. Because
 * completion is tested first, validationTechs can stay filled after the last step without the
 * validation view coming back. Each early return skips every remember call below it for that
 * composition.
 */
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
    // Supplies the techs, isLoading, error and retry read by TechListSection and the chip labels,
    // for this smartphone id, room and resident id.
    val plannedTechState = rememberTabletPlannedTechList(
        smartphoneUuid,
        resident.room,
        resident.id
    )

    // Ids of checked techs; being a set, checking the same tech twice leaves a single entry.
    val selectedTechIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    // Null means no category filter and matches the selected "Toutes" chip.
    val categoryFilter = remember { mutableStateOf<TechCategory?>(null) }
    // Copy of the selection taken when the confirmation dialog is accepted. While it is non-empty,
    // the validation branch is shown and currentIndex points into it.
    val validationTechs = remember { mutableStateOf<List<Tech>>(emptyList()) }
    // Stays within validationTechs' bounds. It is set to 0 on confirm, decreased only when above
    // 0, and increased only when below lastIndex.
    val currentIndex = remember { mutableStateOf(0) }
    // Drafts keyed by tech id, shared by the table's comment column and the validation step. An
    // entry goes away when its tech is unchecked, and the whole map is cleared after the last
    // validation.
    val drafts = remember { mutableStateOf<Map<String, TabletTechDraft>>(emptyMap()) }
    val showValidationDialog = remember { mutableStateOf(false) }
    val showDiscardConfirmation = remember { mutableStateOf(false) }
    // Null until the last step validates. It then holds the number of techs validated and switches
    // the screen to completion.
    val completedCount = remember { mutableStateOf<Int?>(null) }

    val completed = completedCount.value
    // For example, after three validated steps completedCount is 3. The completion view shows that
    // number and hands it to onCompleted.
    if (completed != null) {
        TabletPlannedTechCompletion(
            resident = resident,
            completedCount = completed,
            collaborators = presentCollaborators,
            onBack = onCompleted,
            onCollaboratorClick = onHealthcallLogoClick,
            modifier = modifier
        )
        return
    }
    if (validationTechs.value.isNotEmpty()) {
        // The index is in range by the rule kept on currentIndex. A tech with no stored draft gets
        // a fresh TabletTechDraft that is not saved until the first onChange.
        val tech = validationTechs.value[currentIndex.value]
        val draft = drafts.value[tech.id] ?: TabletTechDraft()
        // onChange applies the update to the draft stored at call time, not to the draft captured
        // here. So a transcription result and a photo result arriving one after the other each
        // keep the other's fields. onPrevious on the first step clears validationTechs, which
        // returns to the selection with checks and drafts kept.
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
                    // Moves to the next tech. The step's transcribing, uploading, validating and
                    // error states restart because they are remembered per tech id.
                    currentIndex.value++
                } else {
                    // onNext is reached only through a successful post, so every step was
                    // validated and the count equals the list size.
                    completedCount.value = validationTechs.value.size
                    // Clearing the selection and drafts leaves requestExit nothing to warn about
                    // later. validationTechs stays filled, but the completion branch is checked
                    // first.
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

    // Keeps the order of the loaded list, not the order of checking. With techs [A, B, C] and C
    // checked before A, validation runs A, then C. Ids absent from the list are left out.
    val selectedTechs = remember(plannedTechState.techs, selectedTechIds.value) {
        plannedTechState.techs.filter { it.id in selectedTechIds.value }
    }
    // A null filter keeps every tech. Techs without a category appear only under "Toutes".
    val filteredTechs = remember(plannedTechState.techs, categoryFilter.value) {
        plannedTechState.techs.filter { categoryFilter.value == null || it.techCategory == categoryFilter.value }
    }
    // Distinct categories in order of first appearance, with null categories skipped. A list where
    // no tech has a category yields no chips.
    val availableCategories = remember(plannedTechState.techs) {
        plannedTechState.techs.mapNotNull { it.techCategory }.distinct()
    }

    // Arguments are positional. The button label carries the count, e.g. "Valider (2)". It is
    // enabled only with at least one selected tech and a non-blank personnelCode. Pressing it only
    // opens the confirmation dialog.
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
                listState = plannedTechState,
                techs = filteredTechs,
                selectionState = selectedTechIds,
                draftsState = drafts,
                modifier = contentModifier
            )
        },
        modifier
    )

    // Confirming copies the current selectedTechs into validationTechs and resets the index, so
    // the next composition takes the validation branch. Changes to the selection made after that
    // do not alter the running list.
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
                    text = "Vous êtes sur le point de confirmer la validation des ${selectedTechs.size} gestes techniques sélectionnés pour ${resident.firstname} ${resident.lastname}.",
                    fontSize = 17.sp,
                    color = Color(0xFF2B2B2B)
                )
            }
        )
    }

    // Confirm calls onBack directly, with the dialog flag and the entered state left as they are.
    // Dismiss only hides the dialog.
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

// Selection content: the category chips, then the list of the resident's techs.
@Composable
internal fun TabletTechSelectionContent(
    listState: TabletPlannedTechListState,
    categories: List<TechCategory>,
    selectedCategory: TechCategory?,
    onCategorySelected: (TechCategory?) -> Unit,
    techs: List<Tech>,
    selectionState: MutableState<Set<String>>,
    draftsState: MutableState<Map<String, TabletTechDraft>>,
    modifier: Modifier
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The chip row and its spacer are left out when no tech has a category, so the list card
        // gets the full height.
        if (categories.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // This chip is selected when no filter is set, and clicking it clears the filter.
                FilterChip(
                    selected = selectedCategory == null,
                    onClick = { onCategorySelected(null) },
                    label = { AllTechsLabel(state = listState) }
                )
                // Clicking an already selected category chip sets the same value again, so it
                // stays selected rather than toggling off.
                categories.forEach { category ->
                    FilterChip(
                        selected = selectedCategory == category,
                        onClick = { onCategorySelected(category) },
                        label = { CategoryLabel(category = category, state = listState) }
                    )
                }
            }
            Spacer(modifier = Modifier.height(12.dp))
        }

        // weight(1f) gives the list card whatever height is left after the chips.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            // Both the full list state and the filtered list are passed, so TechListSection can
            // tell "no techs at all" apart from "none in this category".
            TechListSection(
                state = listState,
                list = techs,
                selectionState = selectionState,
                draftsState = draftsState
            )
        }
    }
}

private fun clearCategoryFilter(state: MutableState<TechCategory?>) { state.value = null }

/**
 * Counts every loaded tech, including those without a category, whatever filter is active.
 */
@Composable
private fun AllTechsLabel(state: TabletPlannedTechListState) { Text("Toutes (${state.techs.size})") }

@Composable
private fun CategoryLabel(category: TechCategory, state: TabletPlannedTechListState) {
    // Counts over the full list, not the filtered one, so chip numbers do not change with the
    // filter. With 5 techs, 2 of them in a category, that chip shows (2) and "Toutes" shows (5).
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
    // Branch order matters. Loading hides any stored error, an error wins over an empty list, and
    // the resident's empty list is tested before the filtered one. With 4 techs and a filter
    // matching none, the second message is shown.
    when {
        state.isLoading -> CenteredLoading()
        state.error != null -> TabletPlannedTechError(state.error, state.retry)
        state.techs.isEmpty() -> CenteredMessage("Aucune tâche de maintenance pour ce résident.")
        list.isEmpty() -> CenteredMessage("Aucune tâche dans cette catégorie.")
        else -> {
            // Reading both values here makes this section recompose when checks or drafts change,
            // so rows show current state.
            val techsSelected = selectionState.value
            val drafts = draftsState.value
            // Coche/décoche une tâche : ajoute ou retire son id de la sélection. Décocher supprime
            // aussi son brouillon, qui repart vide à la prochaine sélection.
            val applyTechSelection = remember {
                { tech: Tech, value: Boolean ->
                    val current = selectionState.value
                    // Reads selectionState.value at call time instead of the techsSelected
                    // snapshot, so two toggles before the next recomposition both take effect.
                    selectionState.value = if (value) current + tech.id else current - tech.id
                    if (!value) draftsState.value = draftsState.value - tech.id
                }
            }
            // Gets the filtered list plus snapshots of the checked ids and drafts, so rows show
            // the comment column for drafts of checked techs.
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
    val startValidation = remember(list) {
        {
            dialogVisible.value = false
            techsState.value = list
            counterState.value = 0
        }
    }
    Button(
        onClick = startValidation
    ) { Text("Valider les tâches") }
}

@Composable
private fun CancelButton(state: MutableState<Boolean>) {
    val closeDialog = remember {
        { state.value = false }
    }
    OutlinedButton(onClick = closeDialog) { Text("Annuler") }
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

/**
 * Centered card with a person icon, the technician name and a sentence naming the resident and
 * room. It only reads its parameters and holds no state.
 */
@Composable
internal fun TabletPlannedTechResidentPanel(
    technicianName: String?,
    resident: Resident,
    modifier: Modifier = Modifier,
) {
    Surface(modifier = modifier) {
        Column(
            modifier = Modifier.fillMaxSize().padding(28.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                modifier = Modifier.size(132.dp),
                shape = CircleShape,
                color = TechPanelNeutral,
            ) {
                Icon(
                    imageVector = Icons.Filled.Person,
                    contentDescription = null,
                    tint = TechBlue,
                )
            }
            Spacer(modifier = Modifier.height(28.dp))
            // Falls back to a generic label when no technician name is known
            Text(
                text = technicianName?.takeIf { it.isNotBlank() } ?: "Personnel identifié",
                color = TechBlue,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            )
            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "Voici les tâches de maintenance de ${resident.firstname} ${resident.lastname}, chambre ${resident.room}.",
                color = TechText,
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/**
 * Renders one header row plus the task rows. Selected ids, drafts and the toggle callback are
 * passed on unchanged to the row builder.
 */
@Composable
private fun TabletPlannedTechTable(
    techs: List<Tech>,
    selectedIds: Set<String>,
    drafts: Map<String, TabletTechDraft>,
    onToggle: (Tech, Boolean) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The header weights 0.9, 1.3, 1.0, 2.7 and 1.7 must match the cell weights in
        // ValidationCardItem, or headers and cells misalign. They sum to 7.6, so Description gets
        // 2.7 / 7.6, about 36% of the width.
        Row(
            modifier = Modifier.fillMaxWidth().background(TechHeader).padding(vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            TechCell("Sélection", 0.9f, FontWeight.SemiBold)
            TechCell("Catégorie", 1.3f, FontWeight.SemiBold)
            TechCell("Priorité", 1.0f, FontWeight.SemiBold)
            TechCell("Description", 2.7f, FontWeight.SemiBold)
            TechCell("Commentaire", 1.7f, FontWeight.SemiBold)
        }

        // The header sits outside the LazyColumn, so it stays in place while rows scroll.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            tabletPlannedTechTableItems(
                techs = techs,
                selectedIds = selectedIds,
                onToggle = onToggle,
                drafts = drafts,
            )
        }
    }
}

/**
 * Only forwards the lists and callbacks to ValidationCardItem, one item per tech, in list order.
 */
private fun LazyListScope.tabletPlannedTechTableItems(
    techs: List<Tech>,
    selectedIds: Set<String>,
    onToggle: (Tech, Boolean) -> Unit,
    drafts: Map<String, TabletTechDraft>
) {
    // Keys must be unique across techs, because Compose rejects duplicate keys in a lazy
    // list. Keying by id keeps each card's remembered state attached to its tech when the list
    // changes order.
    items(
        items = techs,
        key = { it.id }
    ) { tech ->
        ValidationCardItem(
            tech = tech,
            selectedIds = selectedIds,
            onChecked = onToggle,
            drafts = drafts
        )
    }
}

/**
 * An extension of RowScope because weight is only available inside a Row. It is used for header
 * titles and for the category and priority cells. Text is centered and cut to two lines with an
 * ellipsis.
 */
@Composable
internal fun RowScope.TechCell(text: String, weight: Float, fontWeight: FontWeight = FontWeight.Normal) {
    Text(
        text = text,
        modifier = Modifier.weight(weight).padding(horizontal = 10.dp),
        color = TechBlue,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

/**
 * Frames one validation step: the tablet header, then a white card holding TechDetailFrame, which
 * takes the remaining height. The per-tech state holders are handed down as MutableState so async
 * callbacks can set them and trigger recomposition.
 */
@Composable
internal fun TabletPlannedTechValidation(
    tabletUuid: String,
    clientNumber: String,
    smartphoneUuid: String,
    personnelCode: String,
    resident: Resident,
    tech: Tech,
    draft: TabletTechDraft,
    currentIndex: Int,
    techCount: Int,
    onChange: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onPresenceLost: () -> Unit,
    onHealthcallLogoClick: () -> Unit,
    presentCollaborators: List<Collaborator>,
    modifier: Modifier
) {
    // Keyed on tech.id, so these flags and the message reset to their defaults whenever another
    // tech is shown. They live only in this composition and are not part of the draft.
    val transcribing = remember(tech.id) { mutableStateOf(false) }
    val uploadingPhoto = remember(tech.id) { mutableStateOf(false) }
    val validating = remember(tech.id) { mutableStateOf(false) }
    val errorMessage = remember(tech.id) { mutableStateOf<String?>(null) }

    // Missing input types default to optional
    val commentInputType = tech.commentInputTechType ?: TechInputType.OPTIONAL
    val photoInputType = tech.photoInputTechType ?: TechInputType.OPTIONAL

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TechBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Modern Header
        TabletHeader(
            roomNumber = resident.room,
            presentCollaborators = presentCollaborators,
            dateTime = rememberTabletDateTime(),
            onHealthcallLogoClick = onHealthcallLogoClick
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Main Content Card
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            // onPrevious and onNext become the frame's back and validated actions. onChange
            // reaches every draft write, including those from transcription and photo uploads.
            TechDetailFrame(
                index = currentIndex,
                count = techCount,
                tech = tech,
                draft = draft,
                commentInputType = commentInputType,
                photoInputType = photoInputType,
                onDraftUpdate = onChange,
                transcribing = transcribing,
                errorMessage = errorMessage,
                smartphoneUuid = smartphoneUuid,
                resident = resident,
                uploadingPhoto = uploadingPhoto,
                onBack = onPrevious,
                validating = validating,
                tabletUuid = tabletUuid,
                clientNumber = clientNumber,
                personnelCode = personnelCode,
                onPresenceLost = onPresenceLost,
                onValidated = onNext
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
    }
}

/**
 * Renders one row of the planned tech list. Selection and draft comments are read from the
 * snapshots given by the caller.
 */
@Composable
private fun ValidationCardItem(
    tech: Tech,
    selectedIds: Set<String>,
    onChecked: (Tech, Boolean) -> Unit,
    drafts: Map<String, TabletTechDraft>
) {
    val isChecked = tech.id in selectedIds

    // A row click toggles using the negated current value, and the checkbox passes its new value.
    // Both go through onChecked, so unchecking either way drops the draft.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isChecked) TechHeader else Color.White)
            .clickable { onChecked(tech, !isChecked) }
            .padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Box(modifier = Modifier.weight(0.9f), contentAlignment = Alignment.Center) {
            Checkbox(
                checked = isChecked,
                onCheckedChange = { onChecked(tech, it) }
            )
        }
        // A dash stands in when the tech has no category or no priority level.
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
        // A null or blank comment shows the placeholder in TechText, any other comment shows in
        // black. For example, "  " shows "À renseigner".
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
    // The divider is emitted after the Row as a separate child of the caller's list item.
    HorizontalDivider(color = TechBorder)
}

// Helpers of the planned-tech validation screen: they send a voice comment for transcription,
// upload a photo, and validate a planned tech once the caregiver's presence is confirmed.

private fun transcribeTech(
    tabletToken: String,
    resident: Resident,
    transcribing: MutableState<Boolean>,
    validationError: MutableState<String?>,
    updateDraft: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
    audio: String
) {
    // Setting the flag disables the footer's next action and shows the progress row. Clearing the
    // error makes any earlier message vanish as soon as a new attempt starts.
    transcribing.value = true
    validationError.value = null

    GroovitApiClient.postWaveForTech(
        tabletToken,
        audio,
        resident.room,
        { response ->
            runCatching {
                // A decoded transcription replaces both the draft's comment and audio, overwriting
                // any text typed before.
                GroovitApiClient.json.decodeFromString(TranscriptionResult.serializer(), response)
            }.onSuccess { transcription ->
                updateDraft { current ->
                    current.copy(
                        comment = transcription.text,
                        audio = transcription.audio
                    )
                }
            }.onFailure { error ->
                validationError.value = "Transcription invalide : ${error.message}"
            }
            // Reset after both a decoded and an undecodable response, and in the error callback
            // below, so every callback shown ends the progress state.
            transcribing.value = false
        },
        { error ->
            validationError.value = "Impossible de transcrire le commentaire : $error"
            transcribing.value = false
        }
    )
}

/**
 * Works like transcribeTech, but for a photo file. A decoded PhotoApiResponse stores photoToken,
 * which validateTech checks and posts, and photoUrl, which shows the thumbnail in TechDetailFrame.
 */
private fun uploadTechPhoto(
    tabletToken: String,
    uploading: MutableState<Boolean>,
    validationError: MutableState<String?>,
    updateDraft: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
    file: File
) {
    uploading.value = true
    validationError.value = null

    GroovitApiClient.postTechPhoto(
        tabletToken,
        file,
        { response ->
            runCatching {
                // Only photoToken and photoUrl change; the comment and audio in the draft are
                // kept.
                GroovitApiClient.json.decodeFromString(PhotoApiResponse.serializer(), response)
            }.onSuccess { photo ->
                updateDraft { current ->
                    current.copy(
                        photoToken = photo.photo,
                        photoUrl = photo.url
                    )
                }
            }.onFailure { error ->
                validationError.value = "Réponse photo invalide : ${error.message}"
            }
            // Reset on decode success and on decode failure alike, and in the error callback, so
            // the progress row goes away after any of them.
            uploading.value = false
        },
        { error ->
            validationError.value = "Impossible d'envoyer la photo : $error"
            uploading.value = false
        }
    )
}

/**
 * Runs local checks first, then asks authorize whether presence still holds, and posts only when
 * it does. validating goes true only once the local checks pass. Every later outcome shown resets
 * it to false, whether unauthorized, undecodable, posted or failed.
 */
private fun validateTech(
    commentType: TechInputType,
    draft: TabletTechDraft,
    photoType: TechInputType,
    tabletToken: String,
    tabletId: String,
    residentId: String,
    validationError: MutableState<String?>,
    validating: MutableState<Boolean>,
    onAbsent: () -> Unit,
    token: String,
    tech: Tech,
    onSaved: () -> Unit
) {
    // Only REQUIRED is enforced; OPTIONAL and DISABLED pass. The comment check runs first, so when
    // both are missing only the comment message appears. A whitespace-only comment counts as
    // missing.
    if (commentType == TechInputType.REQUIRED && draft.comment.isBlank()) {
        validationError.value = "Un commentaire est obligatoire pour cette tâche."
        return
    }
    // A photo counts as given once an upload has stored a non-blank photoToken in the draft.
    if (photoType == TechInputType.REQUIRED && draft.photoToken.isBlank()) {
        validationError.value = "Une photo est obligatoire pour cette tâche."
        return
    }

    // Placed after the checks, so a failed check leaves the footer enabled and shows only the
    // message.
    validating.value = true
    validationError.value = null

    // The tech is only posted if the caregiver is still present in the room
    GroovitTabletApiClient.authorize(
        tabletToken,
        tabletId,
        residentId,
        { response ->
            runCatching {
                GroovitApiClient.json.decodeFromString(TabletAuthorizationResponse.serializer(), response)
            }.onSuccess { authorization ->
                if (!authorization.authorized) {
                    // When not authorized, the message is set and onAbsent is called. The draft
                    // stays and nothing is posted. return@onSuccess leaves only this lambda.
                    validating.value = false
                    validationError.value = "Le soignant n’est plus présent dans la chambre."
                    onAbsent()
                    return@onSuccess
                }

                // Posts the draft captured when this call started. footerHandler rebuilds the call
                // whenever the draft changes, so that capture is current.
                GroovitApiClient.postTech(
                    token,
                    tech.id,
                    residentId,
                    draft.comment,
                    draft.audio,
                    draft.photoToken,
                    {
                        // onSaved runs only after a successful post and advances the index, or
                        // finishes on the last tech.
                        validating.value = false
                        onSaved()
                    },
                    { error ->
                        validating.value = false
                        // On failure the step and its draft stay, so pressing the footer again
                        // retries with the same inputs.
                        validationError.value = "Impossible de valider la tâche de maintenance : $error"
                    }
                )
            }.onFailure { error ->
                validating.value = false
                // An undecodable authorize response also resets validating, so the footer becomes
                // usable again.
                validationError.value = "Vérification de présence invalide : ${error.message}"
            }
        },
        { error ->
            validating.value = false
            // The error callback of authorize likewise resets validating and leaves the draft
            // untouched.
            validationError.value = "Impossible de vérifier la présence : $error"
        }
    )
}

// The draft text update and the completion screen shown after maintenance is validated.

// Replaces the first field of the draft with the entered value.
private fun updateDraft(
    onDraftChange: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
    value: String
) {
    // copy with one positional argument sets TabletTechDraft's first constructor parameter.
    // Reordering that constructor would change which field this writes; every other field is kept.
    onDraftChange { it.copy(value) }
}


/**
 * Completion view reached once the last tech validates. The button hands the count back through
 * onBack, which is the screen's onCompleted. Nothing here resets completedCount, so this view
 * stays until the caller moves away.
 */
@Composable
private fun TabletPlannedTechCompletion(
    resident: Resident,
    completedCount: Int,
    collaborators: List<Collaborator>,
    onBack: (Int) -> Unit,
    onCollaboratorClick: () -> Unit,
    modifier: Modifier
) {
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TechBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        TabletHeader(
            roomNumber = resident.room,
            presentCollaborators = collaborators,
            dateTime = rememberTabletDateTime(),
            onHealthcallLogoClick = onCollaboratorClick
        )

        Spacer(modifier = Modifier.height(20.dp))

        // Fills the space left under the header, and its content is centered inside.
        Surface(
            modifier = Modifier.fillMaxSize(),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            Column(
                modifier = Modifier.fillMaxSize().padding(48.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Icon(
                    painter = painterResource(R.drawable.check),
                    contentDescription = null,
                    modifier = Modifier.size(84.dp),
                    tint = Color(0xFF16803A)
                )

                Spacer(modifier = Modifier.height(24.dp))

                Text(
                    text = "Maintenance validée",
                    color = TechBlue,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineMedium
                )

                Spacer(modifier = Modifier.height(12.dp))

                Text(
                    text = "$completedCount tâche(s) de maintenance ont été validée(s) pour ${resident.firstname} ${resident.lastname}.",
                    color = TechText,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(modifier = Modifier.height(36.dp))

                // Passes the same count shown in the message to the caller.
                Button(
                    onClick = { onBack(completedCount) },
                    modifier = Modifier
                        .width(300.dp)
                        .height(60.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = TechBlue
                    )
                ) {
                    Text("Retour à la page de présence")
                }
            }
        }
    }
}

@Composable
private fun CenteredLoading() {
    // Fills the list card so the indicator sits in its center while loading.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = TechBlue)
    }
}

@Composable
internal fun CenteredMessage(message: String) {
    // Internal, also used outside this screen's list states, e.g. in the empty preview below.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = message,
            color = TechText,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleLarge,
        )
    }
}

@Composable
private fun TabletPlannedTechError(message: String?, onRetry: () -> Unit) {
    // Retry calls the list state's retry, passed in from TechListSection.
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Impossible de charger les tâches de maintenance.", color = MaterialTheme.colorScheme.error)
        Spacer(Modifier.height(8.dp))
        // A null message becomes an empty line, so the layout keeps its spacing.
        Text(message.orEmpty(), color = TechText, textAlign = TextAlign.Center)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onRetry) { Text("Réessayer") }
    }
}

@Preview(showBackground = true, widthDp = 1112, heightDp = 834)
@Composable
private fun TabletPlannedTechScreenPreview() {
    HealthcallTheme(false) {
        // Every callback is a no-op and the ids are placeholders, so the preview shows the mock
        // list and validating in it changes nothing.
        TabletPlannedTechScreenContent.screenPreview()
    }
}

@Preview
@Composable
private fun TabletPlannedTechValidationPreview() {
    HealthcallTheme(false) {
        // Callbacks do nothing here; the preview only shows the validation of one mock tech.
        TabletPlannedTechScreenContent.validationPreview()
    }
}

@Preview(showBackground = true, name = "TabletPlannedTech - Empty")
@Composable
private fun TabletPlannedTechEmptyPreview() {
    HealthcallTheme(false) {
        // Shows only the centered message composable, not the whole screen.
        CenteredMessage("Aucun résident trouvé.")
    }
}

// Validation step content: the step title, the tech details, the comment section,
// the photo, the error message and the footer.
@Composable
private fun TechDetailFrame(
    index: Int,
    count: Int,
    tech: Tech,
    draft: TabletTechDraft,
    commentInputType: TechInputType,
    photoInputType: TechInputType,
    onDraftUpdate: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
    transcribing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    smartphoneUuid: String,
    resident: Resident,
    uploadingPhoto: MutableState<Boolean>,
    onBack: () -> Unit,
    validating: MutableState<Boolean>,
    tabletUuid: String,
    clientNumber: String,
    personnelCode: String,
    onPresenceLost: () -> Unit,
    onValidated: () -> Unit,
) {
    // Reads the draft and the four state holders on every recomposition, so input, progress,
    // errors and footer state follow async results. All writes go through onDraftUpdate or the
    // state holders; this frame keeps no state of its own.
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The index is zero-based. Index 0 of 3 reads "Validation 1 sur 3", and index 2 of 3 makes
        // the footer show "Terminer".
        Text(
            "Validation ${index + 1} sur $count",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = TechBlue,
        )
        Spacer(Modifier.height(20.dp))
        // Falls back to "Maintenance" when the tech has no category.
        Text(
            tech.techCategory?.label() ?: "Maintenance",
            style = MaterialTheme.typography.titleMedium,
            color = TechText,
        )
        Text(
            tech.description,
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = TechBlue,
        )
        Text(
            "Priorité : ${tech.priorityLevel?.label() ?: "—"}",
            modifier = Modifier.padding(top = 8.dp)
        )
        // Shown only when at least one person is listed, with names joined by joinToString's
        // default ", ".
        tech.personInCharge.takeIf { it.isNotEmpty() }?.let {
            Text("Assignée à : ${it.joinToString()}", color = TechText, modifier = Modifier.padding(top = 4.dp))
        }
        Spacer(Modifier.height(24.dp))
        // The flags are derived from the input types: two for REQUIRED, two for DISABLED, and the
        // last is true unless photos are DISABLED. Typed text goes through updateDraft, kept per
        // onDraftUpdate by remember. Audio and photo files go to the remembered handlers.
        CommentSection(
            Modifier.fillMaxWidth(),
            draft.comment,
            commentInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.REQUIRED,
            photoInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.REQUIRED,
            commentInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.DISABLED,
            photoInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.DISABLED,
            remember(onDraftUpdate) { { value: String -> updateDraft(onDraftUpdate, value) } },
            validationCommentHandler(smartphoneUuid, resident, transcribing, errorMessage, onDraftUpdate),
            validationPhotoHandler(smartphoneUuid, uploadingPhoto, errorMessage, onDraftUpdate),
            photoInputType != com.zalrolin.healthcall.healthcall.data.model.TechInputType.DISABLED,
        )
        // When transcription and upload run together, the transcription label is shown.
        if (transcribing.value || uploadingPhoto.value) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(if (transcribing.value) "Transcription en cours…" else "Envoi de la photo…")
            }
        }
        // The thumbnail appears once an upload has stored a url in the draft, and it stays while
        // moving between steps because it lives in the draft.
        draft.photoUrl?.let { photoUrl ->
            Spacer(Modifier.height(12.dp))
            AsyncImage(
                model = photoUrl,
                contentDescription = "Photo associée",
                modifier = Modifier
                    .size(92.dp)
                    .border(1.dp, TechBorder)
            )
        }
        // The message stays until the next transcription, upload or validation attempt clears it,
        // or until another tech is shown.
        errorMessage.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // Pushes the footer to the bottom of the card. In the footer, back reads "Retour à la
        // sélection" on the first step because onPrevious then leaves validation. Next shows
        // "Validation…" while posting and "Terminer" on the last step, and is disabled while
        // validating, transcribing or uploading. Back is disabled only while validating.
        Spacer(Modifier.weight(1f))

        // Footer
        TabletFooterActions(
            backLabel = if (index == 0) "Retour à la sélection" else "Précédent",
            onBack = onBack,
            nextLabel = if (validating.value) {
                "Validation…"
            } else if (index == count - 1) {
                "Terminer"
            } else {
                "Valider et suivre"
            },
            onNext = footerHandler(
                commentInputType,
                draft,
                photoInputType,
                tabletUuid,
                clientNumber,
                personnelCode,
                errorMessage,
                validating,
                onPresenceLost,
                smartphoneUuid,
                tech,
                onValidated,
            ),
            enabledNext = !(validating.value ||
                    transcribing.value ||
                    uploadingPhoto.value),
            enabledBack = !validating.value
        )
    }
}

@Composable
private fun validationCommentHandler(
    smartphoneUuid: String,
    resident: Resident,
    transcribing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftUpdate: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
): (String) -> Unit {
    // Returns the same lambda while all keys are equal, with resident compared by equals. The
    // base64 audio is forwarded unchanged to transcribeTech.
    return remember(transcribing, errorMessage, smartphoneUuid, resident, onDraftUpdate) {
        { audioBase64: String ->
            transcribeTech(
                smartphoneUuid,
                resident,
                transcribing,
                errorMessage,
                onDraftUpdate,
                audioBase64,
            )
        }
    }
}

@Composable
private fun validationPhotoHandler(
    smartphoneUuid: String,
    uploadingPhoto: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftUpdate: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
): (File) -> Unit {
    // Built the same way as the comment handler, keyed on the upload flag, the error, the id and
    // onDraftUpdate.
    return remember(uploadingPhoto, errorMessage, smartphoneUuid, onDraftUpdate) {
        { photoFile: File ->
            uploadTechPhoto(
                smartphoneUuid,
                uploadingPhoto,
                errorMessage,
                onDraftUpdate,
                photoFile,
            )
        }
    }
}

@Composable
private fun footerHandler(
    commentInputType: TechInputType,
    draft: TabletTechDraft,
    photoInputType: TechInputType,
    tabletUuid: String,
    clientNumber: String,
    personnelCode: String,
    errorMessage: MutableState<String?>,
    validating: MutableState<Boolean>,
    onPresenceLost: () -> Unit,
    smartphoneUuid: String,
    tech: Tech,
    onValidated: () -> Unit,
): () -> Unit {
    // draft is a key, so every edit rebuilds the lambda. Without it, validateTech would check and
    // post the draft from when the lambda was first built. The MutableState keys compare by
    // identity and change only when another tech is shown.
    return remember(
        commentInputType,
        draft,
        errorMessage,
        photoInputType,
        validating,
        tabletUuid,
        clientNumber,
        personnelCode,
        onPresenceLost,
        smartphoneUuid,
        tech,
        onValidated,
    ) {
        {
            validateTech(
                commentInputType,
                draft,
                photoInputType,
                tabletUuid,
                clientNumber,
                personnelCode,
                errorMessage,
                validating,
                onPresenceLost,
                smartphoneUuid,
                tech,
                onValidated,
            )
        }
    }
}
