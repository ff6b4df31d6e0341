package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletFooterActions
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft

// Content of one validation step: care details, comment input, progress,
// attached photo, error message and footer actions.
@Composable
private fun TabletPlannedCareValidationContent(
    index: Int,
    total: Int,
    care: Care,
    draft: TabletCareDraft,
    type: ActageInputType,
    onDraftUpdate: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    transcribing: MutableState<Boolean>,
    errorState: MutableState<String?>,
    careId: String,
    resident: Resident,
    sendingPhoto: MutableState<Boolean>,
    onBack: () -> Unit,
    validating: MutableState<Boolean>,
    label1: String,
    label2: String,
    label3: String,
    onCommentRecord: () -> Unit,
    onNext: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // index is zero-based but shown one-based: index 0 of total 3 reads "Validation 1 sur 3".
        // The last step (index 2) is labelled "Terminer".
        Text("Validation ${index + 1} sur $total", color = Color(0xFF074987), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(20.dp))
        Text(care.type.tabletLabel, color = Color(0xFF697386), style = MaterialTheme.typography.titleMedium)
        Text(care.action, color = Color(0xFF074987), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
        // The quantity line is left out when the quantity is blank.
        if (care.quantity.isNotBlank()) Text("Quantité : ${care.quantity}", style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(24.dp))
        // The comment is flagged as an error only for REQUIRED, and recording is turned off only
        // for DISABLED. onSave writes the transcribed text into the comment, and onRecord stores
        // the returned URL as photoUrl.
        CommentSection(
            modifier = Modifier.fillMaxWidth(),
            value = draft.comment,
            isCommentError = type == ActageInputType.REQUIRED,
            isAutoValidated = type == ActageInputType.DISABLED,
            onValueChange = remember(onDraftUpdate) { { text -> onDraftUpdate { it.copy(comment = text) } } },
            onSave = remember(transcribing, errorState, careId, resident, onDraftUpdate) { { text -> onDraftUpdate { it.copy(comment = text) } } },
            onRecord = remember(sendingPhoto, errorState, careId, onDraftUpdate) { { url -> onDraftUpdate { it.copy(photoUrl = url) } } },
            isRecordEnabled = type != ActageInputType.DISABLED
        )
        // A single spinner covers both transcription and photo upload. When both run at once, the
        // transcription text wins.
        if (transcribing.value || sendingPhoto.value) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(if (transcribing.value) "Transcription en cours…" else "Envoi de la photo…")
            }
        }
        // The thumbnail appears only once the draft has a photo URL.
        draft.photoUrl?.let {
            Spacer(Modifier.height(12.dp))
            AsyncImage(model = it, contentDescription = "Photo associée", modifier = Modifier.size(92.dp).border(1.dp, Color(0xFFE2E8F0)))
        }
        // A null error shows nothing. Setting a message from the Next handler makes it appear
        // here.
        errorState.value?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        // This weighted spacer takes up the leftover height, so the footer stays at the bottom of
        // the screen.
        Spacer(Modifier.weight(1f))
        TabletFooterActions(
            backLabel = if (index == 0) "Retour à la sélection" else "Précédent",
            onBack = onBack,
            nextLabel = if (validating.value) "Validation…" else if (index == total - 1) "Terminer" else "Valider et suivre",
            onNext = remember(type, draft, errorState, validating, label1, label2, label3, careId, care, onCommentRecord, onNext) { {
                // An OPTIONAL step with no response advances straight away. Every other case,
                // including an optional step that has a response, needs a non-blank comment, and
                // only a non-blank comment sets the validating flag.
                if (type == ActageInputType.OPTIONAL && !draft.hasResponse) onNext()
                else if (draft.comment.isBlank()) errorState.value = "Une réponse est nécessaire."
                else {
                    // While validating is true, Next is disabled and reads "Validation…", and Back
                    // is disabled too.
                    validating.value = true
                }
            } },
            enabledBack = !(validating.value || transcribing.value || sendingPhoto.value),
            enabledNext = !validating.value
        )
    }
}

/**
 * The preview is sized to a 1920×1080 landscape tablet.
 */
@Preview(
    name = "Soins planifiés tablette",
    widthDp = 1920,
    heightDp = 1080,
    showBackground = true,
)
@Composable
private fun TabletPlannedCareScreenPreview() {
    HealthcallTheme(false) {
        Column(Modifier.fillMaxSize().padding(16.dp)) {
            Text("Sélection Toilette", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            FlowRow(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.Top)
            ) {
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
