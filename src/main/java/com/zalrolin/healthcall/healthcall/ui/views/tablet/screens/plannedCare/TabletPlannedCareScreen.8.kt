package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft

private val TabletTasksTextNeutral = Color(0xFF727780)
private val TabletTasksBlue = Color(0xFF00478A)

/**
 * Shown once every planned task for the resident has been handled. validatedCount is printed as
 * given, so 0 still produces the sentence.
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
        // The check icon has no content description; the heading below carries the meaning for
        // screen readers.
        Icon(
            painter = painterResource(R.drawable.check),
            contentDescription = null,
            tint = Color(0xFF16803A),
            modifier = Modifier.size(84.dp)
        )
        Spacer(modifier = Modifier.height(24.dp))
        Text("Tâches validées", color = TabletTasksBlue, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
        Spacer(modifier = Modifier.height(12.dp))
        // "(s)" keeps one fixed string readable for any count instead of choosing singular or
        // plural.
        Text(
            "$validatedCount tâche(s) ont été validée(s) pour ${resident.firstname} ${resident.lastname}.",
            color = TabletTasksTextNeutral,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(36.dp))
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
 * One step of the planned-care walkthrough. currentStep and totalSteps are only passed to the card
 * for display, and moving between steps is left to onPrevious and onNext.
 */
@Composable
private fun TabletPlannedCareValidation(
    successLabel: String,
    failureLabel: String,
    note: String,
    hint: String,
    resident: Resident,
    care: Care,
    draft: TabletCareDraft,
    currentStep: Int,
    totalSteps: Int,
    onDraftChange: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    onSave: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onOpenCollaborators: () -> Unit,
    collaborators: List<Collaborator>,
    modifier: Modifier = Modifier
) {
    // The dialog flags are keyed on care.id, so moving to another care closes any dialog left open
    // on the previous one.
    val noteDialogVisible = remember(care.id) { mutableStateOf(false) }
    val photoDialogVisible = remember(care.id) { mutableStateOf(false) }
    val confirmDialogVisible = remember(care.id) { mutableStateOf(false) }
    // Null means no signature is open. Keyed on care.id like the dialog flags, so it resets when
    // the care changes.
    val signatureOpenPath = remember(care.id) { mutableStateOf<String?>(null) }
    // Unknown photo codes fall back to DISABLED.
    val inputType = remember(care.id, care.photo) {
        ActageInputType.fromCode(care.photo) ?: ActageInputType.DISABLED
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top
    ) {
        TabletHeader(
            roomName = resident.room,
            collaborators = collaborators,
            now = rememberTabletDateTime(),
            onOpenCollaborators = onOpenCollaborators
        )
        Spacer(modifier = Modifier.height(20.dp))
        // weight(1f) makes the card fill the height left after the header and spacers, so the
        // bottom spacer stays on screen.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            // The card's dismiss and confirm actions are the step navigation. Dismiss goes back
            // one step and confirm moves forward.
            TabletPlannedCareValidationCard(
                currentStep = currentStep,
                totalSteps = totalSteps,
                care = care,
                draft = draft,
                inputType = inputType,
                onDraftChange = onDraftChange,
                photoDialogVisible = photoDialogVisible,
                signatureOpenPath = signatureOpenPath,
                note = note,
                resident = resident,
                confirmDialogVisible = confirmDialogVisible,
                onSave = onSave,
                noteDialogVisible = noteDialogVisible,
                successLabel = successLabel,
                failureLabel = failureLabel,
                hint = hint,
                onDismiss = onPrevious,
                onConfirm = onNext,
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
    }
}
