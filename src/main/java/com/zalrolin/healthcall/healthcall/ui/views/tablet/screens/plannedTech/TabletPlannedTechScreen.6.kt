package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.runtime.MutableState
import com.zalrolin.healthcall.healthcall.data.model.PhotoApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TabletAuthorizationResponse
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechInputType
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft
import java.io.File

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
    transcribing.value = true
    // Clears the previous error so a stale message does not stay visible while the new request
    // runs.
    validationError.value = null

    GroovitApiClient.postWaveForTech(
        tabletToken,
        audio,
        resident.room,
        { response ->
            runCatching {
                // A decode failure is reported through validationError, and the draft is left
                // unchanged.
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
            // Runs after both the decode success and failure branches, so transcribing is cleared
            // on every path that gets a response.
            transcribing.value = false
        },
        { error ->
            validationError.value = "Impossible de transcrire le commentaire : $error"
            transcribing.value = false
        }
    )
}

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
            // Runs after both decode branches, so the uploading flag is cleared whenever a
            // response arrives.
            uploading.value = false
        },
        { error ->
            validationError.value = "Impossible d'envoyer la photo : $error"
            uploading.value = false
        }
    )
}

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
    // Blank input is rejected only when the type is REQUIRED, and these checks run before
    // validating is set, so a rejected draft never shows as in progress.
    if (commentType == TechInputType.REQUIRED && draft.comment.isBlank()) {
        validationError.value = "Un commentaire est obligatoire pour cette tâche."
        return
    }
    if (photoType == TechInputType.REQUIRED && draft.photoToken.isBlank()) {
        validationError.value = "Une photo est obligatoire pour cette tâche."
        return
    }

    validating.value = true
    validationError.value = null

    // The tech is only posted if the caregiver is still present in the room
    GroovitTabletApiClient.authorize(
        tabletToken,
        tabletId,
        residentId,
        { response ->
            runCatching {
                // The authorization reply is decoded inside runCatching, so a malformed body
                // becomes a presence error and clears the busy flag instead of throwing out of the
                // callback.
                GroovitApiClient.json.decodeFromString(TabletAuthorizationResponse.serializer(), response)
            }.onSuccess { authorization ->
                if (!authorization.authorized) {
                    // The flag and message are set before onAbsent runs, so whatever onAbsent does
                    // already sees the final state.
                    validating.value = false
                    validationError.value = "Le soignant n’est plus présent dans la chambre."
                    onAbsent()
                    return@onSuccess
                }

                // Reached only when authorized is true; the post uses token, not the tabletToken
                // that passed the presence check.
                GroovitApiClient.postTech(
                    token,
                    tech.id,
                    residentId,
                    draft.comment,
                    draft.audio,
                    draft.photoToken,
                    {
                        // The flag is cleared before onSaved so the saved state is not left marked
                        // as busy.
                        validating.value = false
                        onSaved()
                    },
                    { error ->
                        validating.value = false
                        validationError.value = "Impossible de valider la tâche de maintenance : $error"
                    }
                )
            }.onFailure { error ->
                validating.value = false
                validationError.value = "Vérification de présence invalide : ${error.message}"
            }
        },
        { error ->
            validating.value = false
            validationError.value = "Impossible de vérifier la présence : $error"
        }
    )
}
