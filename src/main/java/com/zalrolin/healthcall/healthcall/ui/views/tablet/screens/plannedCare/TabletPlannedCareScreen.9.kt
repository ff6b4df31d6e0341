package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.PhotoApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TabletAuthorizationResponse
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare.TabletCareDraft
import java.io.File

// Flows that transcribe a comment, upload a photo, submit a completed care
// task and check the caregiver's presence before submitting.
private fun getSubmitting(state: MutableState<Boolean>): Boolean = state.value

private fun setSubmitting(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getTranscribing(state: MutableState<Boolean>): Boolean = state.value

private fun setTranscribing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getUploading(state: MutableState<Boolean>): Boolean = state.value

private fun setUploading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getErrorMessage(state: MutableState<String?>): String? = state.value

/**
 * The draft is changed through an updater, so only the comment and audio fields are replaced on
 * the current draft.
 */
internal fun transcribeAudio(
    sessionToken: String,
    resident: Resident,
    transcribing: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftChanged: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    waveId: String,
) {
    setTranscribing(transcribing, true)
    // Clears any earlier message so that a stale error is not shown beside a new attempt.
    setErrorMessage(errorMessage, null)
    // The flag is cleared after both decode outcomes and on request errors, so it never stays set.
    GroovitApiClient.postWaveForCare(
        token = sessionToken,
        wave = waveId,
        roomRfid = resident.room,
        onSuccess = { response ->
            runCatching { GroovitApiClient.json.decodeFromString(TranscriptionResult.serializer(), response) }
                .onSuccess { transcription ->
                    onDraftChanged { draft ->
                        draft.copy(comment = transcription.text, audio = transcription.audio)
                    }
                }
                .onFailure { setErrorMessage(errorMessage, "Transcription invalide : ${it.message}") }
            setTranscribing(transcribing, false)
        },
        onError = {
            setErrorMessage(errorMessage, "Impossible de transcrire le commentaire : $it")
            setTranscribing(transcribing, false)
        },
    )
}

internal fun uploadPhoto(
    sessionToken: String,
    uploading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    onDraftChanged: ((TabletCareDraft) -> TabletCareDraft) -> Unit,
    file: File,
) {
    setUploading(uploading, true)
    setErrorMessage(errorMessage, null)
    // Only the photo token and URL are replaced; the rest of the draft is kept.
    GroovitApiClient.postCarePhoto(
        token = sessionToken,
        file = file,
        onSuccess = { response ->
            runCatching { GroovitApiClient.json.decodeFromString(PhotoApiResponse.serializer(), response) }
                .onSuccess { photo ->
                    onDraftChanged { draft -> draft.copy(photoToken = photo.photo, photoUrl = photo.url) }
                }
                .onFailure { setErrorMessage(errorMessage, "Réponse photo invalide : ${it.message}") }
            setUploading(uploading, false)
        },
        onError = {
            setErrorMessage(errorMessage, "Impossible d'envoyer la photo : $it")
            setUploading(uploading, false)
        },
    )
}

private fun submitCare(
    sessionToken: String,
    care: Care,
    staffId: String,
    draft: TabletCareDraft,
    onSubmitted: () -> Unit,
    submitting: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
) {
    // The time-out flag is evaluated when the request is sent, not when the draft was started.
    GroovitApiClient.postSelectedCare(
        token = sessionToken,
        careId = care.id,
        idCarePlanning = care.idCaresPlanning,
        userId = staffId,
        comment = draft.comment,
        commentValidated = draft.audio,
        photoToken = draft.photoToken,
        timeOut = care.delay.isPast(),
        onSuccess = {
            setSubmitting(submitting, false)
            onSubmitted()
        },
        onError = {
            setErrorMessage(errorMessage, "Impossible de valider la tâche : $it")
            setSubmitting(submitting, false)
        },
    )
}

/**
 * Sends nothing when a required photo is missing, and submits only after the authorization reply
 * says the caregiver is authorized.
 */
internal fun validateCare(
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
    // Checked before the busy flag is raised, so this early return never leaves the screen stuck
    // in the submitting state.
    if (type == ActageInputType.REQUIRED && draft.photoToken.isBlank()) {
        setErrorMessage(errorMessage, "Une photo est obligatoire pour cette tâche.")
        return
    }

    // The flag stays true across both the presence check and the submission; submitCare clears it
    // on every outcome of the second request.
    setSubmitting(busy, true)
    setErrorMessage(errorMessage, null)
    GroovitTabletApiClient.authorize(
        token = tabletToken,
        userId = userId,
        staffId = staffId,
        onSuccess = { response ->
            runCatching { GroovitApiClient.json.decodeFromString(TabletAuthorizationResponse.serializer(), response) }
                .onSuccess { authorization ->
                    if (authorization.authorized) {
                        // Busy is deliberately not cleared here, because the submission is still
                        // in flight.
                        submitCare(sessionToken, care, staffId, draft, onSubmitted, busy, errorMessage)
                    } else {
                        setSubmitting(busy, false)
                        setErrorMessage(errorMessage, "Le soignant n’est plus présent dans la chambre.")
                        // Called only after the flag is cleared and the message is set, so the
                        // caller sees a settled state.
                        onAbsent()
                    }
                }
                .onFailure {
                    // An unreadable authorization reply is treated as a failure, and the care is
                    // never submitted.
                    setSubmitting(busy, false)
                    setErrorMessage(errorMessage, "Vérification de présence invalide : ${it.message}")
                }
        },
        onError = {
            setErrorMessage(errorMessage, "Impossible de vérifier la présence : $it")
            setSubmitting(busy, false)
        },
    )
}
