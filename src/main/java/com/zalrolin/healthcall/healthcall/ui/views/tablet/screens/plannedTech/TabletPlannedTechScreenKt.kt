package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import android.net.Uri
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechInputType
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletFooterActions
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

private val TechBlue = Color(0xFF00478A)

private val TechText = Color(0xFF727780)

private val TechBorder = Color(0xFFE2E5EB)

// Validation step content: the step title, the tech details, the comment section,
// the photo, the error message and the footer.
@Composable
private fun tabletPlannedTechValidationContent(
    index: Int,
    count: Int,
    tech: Tech,
    draft: TabletTechDraft,
    commentInputType: TechInputType,
    photoInputType: TechInputType,
    onDraftUpdate: (String) -> Unit,
    transcribing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    residentKey: String,
    resident: Resident,
    uploadingPhoto: MutableState<Boolean>,
    onBack: () -> Unit,
    validating: MutableState<Boolean>,
    draftText1: String,
    draftText2: String,
    draftText3: String,
    onValidationStart: () -> Unit,
    onValidationDone: () -> Unit,
) {
    Column(modifier = Modifier
        .fillMaxSize()
        .padding(32.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // index is zero-based: index 0 of 3 shows "Validation 1 sur 3", and index 2 is the last
        // step, labelled "Terminer".
        Text(
            "Validation ${index + 1} sur $count",
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            color = TechBlue,
        )
        Spacer(Modifier.height(20.dp))
        // A missing category falls back to "Maintenance"; a missing priority below shows "—".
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
        // The assignee line is skipped for an empty list; names are joined with ", ".
        tech.personInCharge.takeIf { it.isNotEmpty() }?.let {
            Text("Assignée à : ${it.joinToString()}", color = TechText, modifier = Modifier.padding(top = 4.dp))
        }
        Spacer(Modifier.height(24.dp))
        // Arguments are positional: the two REQUIRED flags come first, then the two DISABLED
        // flags, with comment before photo in each pair. The last argument is false only when the
        // photo input is disabled.
        CommentSection(
            Modifier.fillMaxWidth(),
            draft.comment,
            commentInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.REQUIRED,
            photoInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.REQUIRED,
            commentInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.DISABLED,
            photoInputType == com.zalrolin.healthcall.healthcall.data.model.TechInputType.DISABLED,
            remember(onDraftUpdate) { { value: String -> onDraftUpdate(value) } },
            validationCommentHandler(residentKey, resident, transcribing, errorMessage, onDraftUpdate),
            validationPhotoHandler(residentKey, uploadingPhoto, errorMessage, onDraftUpdate),
            photoInputType != com.zalrolin.healthcall.healthcall.data.model.TechInputType.DISABLED,
        )
        // If transcription and upload run at the same time, the transcription message is shown.
        if (transcribing.value || uploadingPhoto.value) {
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(if (transcribing.value) "Transcription en cours…" else "Envoi de la photo…")
            }
        }
        // The thumbnail appears only once the draft holds a photo URL.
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
        errorMessage.value?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
        // The weighted spacer takes all the height left in the full-size column, which pins the
        // footer to the bottom. The primary action stays off while validating, transcribing or
        // uploading a photo; back is blocked only during validation. "Validation…" takes priority
        // over the last-step label.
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
                draftText1,
                draftText2,
                draftText3,
                errorMessage,
                validating,
                onValidationStart,
                residentKey,
                tech,
                onValidationDone,
            ),
            primaryEnabled = !(validating.value ||
                    transcribing.value ||
                    uploadingPhoto.value),
            secondaryEnabled = !validating.value
        )
    }
}

@Composable
private fun validationCommentHandler(
    residentKey: String,
    resident: Resident,
    transcribing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftUpdate: (String) -> Unit,
): (String) -> Unit {
    // Keeps the same lambda across recompositions unless an input changes. The state holders are
    // passed rather than their values, which lets the callee write transcribing and errorMessage.
    return remember(transcribing, errorMessage, residentKey, resident, onDraftUpdate) {
        { audioPath: String ->
            tabletPlannedTechValidationStartVoice(
                residentKey,
                resident,
                transcribing,
                errorMessage,
                onDraftUpdate,
                audioPath,
            )
        }
    }
}

@Composable
private fun validationPhotoHandler(
    residentKey: String,
    uploadingPhoto: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftUpdate: (String) -> Unit,
): (Uri) -> Unit {
    // Same pattern as the comment handler: a stable callback, with uploadingPhoto and errorMessage
    // passed as holders the callee can write to.
    return remember(uploadingPhoto, errorMessage, residentKey, onDraftUpdate) {
        { photoUri: Uri ->
            tabletPlannedTechValidationStartPhoto(
                residentKey,
                uploadingPhoto,
                errorMessage,
                onDraftUpdate,
                photoUri,
            )
        }
    }
}

@Composable
private fun footerHandler(
    commentInputType: TechInputType,
    draft: TabletTechDraft,
    photoInputType: TechInputType,
    draftText1: String,
    draftText2: String,
    draftText3: String,
    errorMessage: MutableState<String?>,
    validating: MutableState<Boolean>,
    onValidationStart: () -> Unit,
    residentKey: String,
    tech: Tech,
    onValidationDone: () -> Unit,
): () -> Unit {
    // Every value the click reads is a key, so the callback is rebuilt whenever one of them
    // changes and never validates a stale draft or tech. The MutableState holders are keyed by
    // identity, not by their current value.
    return remember(
        commentInputType,
        draft,
        errorMessage,
        photoInputType,
        validating,
        draftText1,
        draftText2,
        draftText3,
        onValidationStart,
        residentKey,
        tech,
        onValidationDone,
    ) {
        {
            tabletPlannedTechValidationNext(
                commentInputType,
                draft,
                photoInputType,
                draftText1,
                draftText2,
                draftText3,
                errorMessage,
                validating,
                onValidationStart,
                residentKey,
                tech,
                onValidationDone,
            )
        }
    }
}
