/*
 * Runs the tablet actage for one resident. It fetches the resident's acts through
 * GroovitApiClient.postEnactment, lets the caregiver pick one, and gathers a comment (typed, or
 * transcribed from audio) and a photo. It then records the act. All screen state lives in
 * remembered MutableState holders, which are passed as holders to the private helpers; their
 * network callbacks write into them and so trigger recomposition. Recording takes two steps:
 * recordActage first confirms presence with GroovitTabletApiClient.authorize and only then posts
 * the act, ending in onCompleted or onPresenceLost.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.ActageItem
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.PhotoApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TabletAuthorizationResponse
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.data.model.photoInputType
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.ResidentInfoCard
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletResidentTaskSelectionLayout
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actage.TabletActageSharedContent.TabletActage
import kotlinx.serialization.builtins.ListSerializer
import java.io.File

private val ActageBackground = Color(0xFFF8F9FA)

private val ActageSelected = Color(0xFFE9F8FC)

private val ActageText = Color(0xFF727780)

/**
 * This colour is internal so that TabletActageSharedContent can give its loader and title the same
 * blue as the rows here.
 */
internal val TabletActageBlue = Color(0xFF00478A)

/**
 * L'actage de la tablette, ouvert par l'action d'actage de la chambre : la liste des actes du
 * résident, le commentaire et la photo que l'acte choisi demande, puis l'enregistrement.
 */
@Composable
fun TabletActageScreen(
    tabletUuid: String,
    clientNumber: String,
    smartphoneUuid: String,
    personnelCode: String,
    username: String?,
    resident: Resident,
    presentCollaborators: List<Collaborator>,
    onBack: () -> Unit,
    onCompleted: () -> Unit,
    onPresenceLost: () -> Unit,
    onHealthcallLogoClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // null while loading; the retry only bumps loadCount, which relaunches the request.
    val acts = remember { mutableStateOf<List<ActageItem>?>(null) }
    // Set by a failed request or an unreadable reply. While it is non-null, the error view
    // replaces the list, whatever acts holds.
    val loadError = remember { mutableStateOf<String?>(null) }
    val loadCount = remember { mutableIntStateOf(0) }
    // The chosen act. While it is null, the validate button stays disabled and the comment block
    // is not shown.
    val selected = remember { mutableStateOf<ActageItem?>(null) }
    // Typing and transcription both write here. recordActage refuses a blank value when the act
    // has needsComment.
    val comment = remember { mutableStateOf("") }
    // The upload reply. Its url drives the thumbnail, and its photo field is what gets recorded;
    // an empty string is sent when no photo was uploaded.
    val photo = remember { mutableStateOf<PhotoApiResponse?>(null) }
    // One line for validation, upload, transcription and recording errors. Picking an act clears
    // it.
    val message = remember { mutableStateOf<String?>(null) }
    // True from the moment the checks in recordActage pass until the recording succeeds, fails or
    // loses presence.
    val recording = remember { mutableStateOf(false) }
    // Shows the abandon dialog drawn at the end of this composable.
    val askAbandon = remember { mutableStateOf(false) }

    // Keyed on the phone, the resident and the retry counter: a change to any of them restarts the
    // effect and fetches again.
    LaunchedEffect(smartphoneUuid, resident.id, loadCount.intValue) {
        // Reset first, so the loader shows during a retry instead of the earlier error.
        acts.value = null
        loadError.value = null
        // The reply arrives through callbacks. The success body is decoded here as a list of
        // ActageItem, and a decode failure ends in loadError, the same as a network error.
        GroovitApiClient.postEnactment(
            smartphoneUuid,
            clientNumber,
            personnelCode,
            resident.id,
            { json ->
                runCatching { GroovitApiClient.json.decodeFromString(ListSerializer(ActageItem.serializer()), json) }
                    .onSuccess { list ->
                        acts.value = list
                        // Comme sur le téléphone, un acte unique est présélectionné.
                        if (list.size == 1) selected.value = list.first()
                    }
                    .onFailure { loadError.value = "Réponse invalide : ${it.message}" }
            },
            { loadError.value = it }
        )
    }

    // Leaving with a comment or a photo asks first; otherwise the screen closes at once.
    val leave = { if (comment.value.isNotBlank() || photo.value != null) { askAbandon.value = true } else onBack() }
    // Read once per composition so the rows, the button and the comment block all agree. Because
    // it is a local val, the null checks below smart-cast it.
    val act = selected.value

    // The label becomes "Enregistrement…" while recording. The boolean after it is true only when
    // an act is chosen, no recording is running and personnelCode is not blank; a blank code keeps
    // it false even after a pick.
    TabletResidentTaskSelectionLayout(
        resident.room,
        presentCollaborators,
        ActageBackground,
        onHealthcallLogoClick,
        leave,
        if (recording.value) "Enregistrement…" else "Valider",
        act != null && !recording.value && personnelCode.isNotBlank(),
        {
            // Does nothing before an act is picked. The message and recording holders are passed
            // on so that recordActage can update this screen from its callbacks.
            act?.let {
                recordActage(
                    tabletUuid, clientNumber, smartphoneUuid, personnelCode, resident, it,
                    comment.value, photo.value?.photo.orEmpty(), message, recording, onPresenceLost, onCompleted
                )
            }
        },
        personnelCode.isBlank(),
        { panelModifier -> ResidentInfoCard(resident = resident, clientName = username, modifier = panelModifier) },
        { contentModifier ->
            Surface(modifier = contentModifier, shape = RoundedCornerShape(18.dp), color = Color.White) {
                Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
                    TabletActage.titleBoxContent()
                    Spacer(Modifier.height(16.dp))
                    // Both values are read once, so the when below tests a stable pair.
                    val list = acts.value
                    val error = loadError.value
                    // Order matters: an error wins, then null means still loading, then an empty
                    // list gets its own text, and only then are the rows drawn.
                    when {
                        error != null -> Column(
                            modifier = Modifier.fillMaxSize(),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text("Impossible de charger les actages.", color = MaterialTheme.colorScheme.error)
                            Spacer(Modifier.height(8.dp))
                            // Shows the raw text from the failed call or decoder under the fixed
                            // heading.
                            Text(error, color = ActageText, textAlign = TextAlign.Center)
                            Spacer(Modifier.height(16.dp))
                            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                                // Calls onBack directly, without the abandon check that leave
                                // applies.
                                OutlinedButton(onClick = onBack, content = TabletActage.backToActionsButtonLabel)
                                Button(onClick = { loadCount.intValue++ }, content = TabletActage.retryButtonLabel)
                            }
                        }
                        list == null -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                            TabletActage.loadingIndicatorContent()
                        }
                        list.isEmpty() -> Text("Aucun actage proposé pour ce résident.", color = ActageText)
                        else -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // The row and its radio button share one handler, so a tap anywhere on
                            // the row selects the act and clears the message.
                            items(list) { item ->
                                val pick = { selected.value = item; message.value = null }
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .background(if (item == act) ActageSelected else Color.White)
                                        .clickable(onClick = pick)
                                        .padding(vertical = 6.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    RadioButton(selected = item == act, onClick = pick)
                                    Text(item.displayName, color = TabletActageBlue, style = MaterialTheme.typography.titleMedium)
                                }
                            }
                            // The comment block is one extra lazy item after the acts, so it
                            // scrolls with the list and exists only once an act is picked.
                            if (act != null) item {
                                // REQUIRED and DISABLED map to the two photo flags; any other
                                // value leaves both flags false. recordActage checks REQUIRED
                                // again before sending.
                                val photoType = act.photoInputType
                                Spacer(Modifier.height(16.dp))
                                // One photo per actage, as on the phone: the camera goes once one is sent.
                                CommentSection(
                                    modifier = Modifier.fillMaxWidth(),
                                    comment = comment.value,
                                    needsComment = act.needsComment,
                                    isPhotoMandatory = photoType == ActageInputType.REQUIRED,
                                    isPhotoDisabled = photoType == ActageInputType.DISABLED,
                                    onCommentChange = { comment.value = it },
                                    onAudioReceived = { transcribeActage(smartphoneUuid, resident.room, it, comment, message) },
                                    onPhotoReceived = { uploadActagePhoto(smartphoneUuid, it, photo, message) },
                                    showCameraButton = photo.value == null,
                                    audio = act.audio
                                )
                                // The thumbnail appears only once the upload reply carries a url.
                                photo.value?.url?.let {
                                    AsyncImage(model = it, contentDescription = "Photo associée", modifier = Modifier.padding(top = 12.dp).size(92.dp))
                                }
                                // Every error from validation, upload, transcription or recording
                                // lands in this single line under the comment block.
                                message.value?.let {
                                    Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
                                }
                            }
                        }
                    }
                }
            }
        },
        modifier
    )

    // Drawn outside the layout so it covers the whole screen. Confirming calls onBack; dismissing
    // or tapping outside only closes the dialog and keeps the draft.
    if (askAbandon.value) {
        AlertDialog(
            onDismissRequest = { askAbandon.value = false },
            confirmButton = { TextButton(onClick = onBack, content = TabletActage.abandonButtonLabel) },
            dismissButton = { TextButton(onClick = { askAbandon.value = false }, content = TabletActage.continueButtonLabel) },
            title = TabletActage.abandonDialogTitle,
            text = TabletActage.abandonDialogText
        )
    }
}

// The transcribed text is added to the comment, as on the phone.
private fun transcribeActage(
    smartphoneUuid: String,
    room: String,
    audio: String,
    comment: MutableState<String>,
    message: MutableState<String?>
) {
    // comment.value is read when the reply arrives, so text typed in the meantime is kept. The
    // result is the old text, a space and the transcription, trimmed: "Douleur" plus "au genou"
    // gives "Douleur au genou", and an empty comment gives just "au genou".
    GroovitApiClient.postWaveForCare(
        smartphoneUuid,
        audio,
        room,
        { response ->
            runCatching { GroovitApiClient.json.decodeFromString(TranscriptionResult.serializer(), response) }
                .onSuccess { comment.value = "${comment.value} ${it.text}".trim() }
                .onFailure { message.value = "Transcription invalide : ${it.message}" }
        },
        { message.value = "Impossible de transcrire le commentaire : $it" }
    )
}

/**
 * Sends the picked file and, on a readable reply, replaces photo. That shows the thumbnail and
 * hides the camera button.
 */
private fun uploadActagePhoto(
    smartphoneUuid: String,
    file: File,
    photo: MutableState<PhotoApiResponse?>,
    message: MutableState<String?>
) {
    // Clears any earlier error before sending, so a stale message does not stay next to a new
    // upload.
    message.value = null
    GroovitApiClient.postPhotoActage(
        smartphoneUuid,
        file,
        { response ->
            runCatching { GroovitApiClient.json.decodeFromString(PhotoApiResponse.serializer(), response) }
                .onSuccess { photo.value = it }
                .onFailure { message.value = "Réponse photo invalide : ${it.message}" }
        },
        { message.value = "Impossible d'envoyer la photo : $it" }
    )
}

// Checks the act's demands, then records it once the caregiver is confirmed present in the room.
private fun recordActage(
    tabletUuid: String,
    clientNumber: String,
    smartphoneUuid: String,
    personnelCode: String,
    resident: Resident,
    act: ActageItem,
    comment: String,
    photo: String,
    message: MutableState<String?>,
    recording: MutableState<Boolean>,
    onPresenceLost: () -> Unit,
    onCompleted: () -> Unit
) {
    // Both checks run before any network call and stop at the first failure, so a missing comment
    // is reported before a missing photo.
    if (act.needsComment && comment.isBlank()) {
        message.value = "Un commentaire est obligatoire pour cet actage."
        return
    }
    // photo is the uploaded photo field, which is empty when nothing was sent, so a blank value
    // means no upload.
    if (act.photoInputType == ActageInputType.REQUIRED && photo.isBlank()) {
        message.value = "Une photo est obligatoire pour cet actage."
        return
    }
    // Set before the call so the validate button turns disabled while the request is pending.
    recording.value = true
    message.value = null
    // Shared failure path: it turns recording off so the button comes back, then shows the error.
    val fail = { error: String ->
        recording.value = false
        message.value = error
    }
    // Presence is checked through the tablet client first; only an authorized reply goes on to
    // post the act.
    GroovitTabletApiClient.authorize(
        tabletUuid,
        clientNumber,
        personnelCode,
        { response ->
            val authorization = runCatching {
                GroovitApiClient.json.decodeFromString(TabletAuthorizationResponse.serializer(), response)
            }.getOrElse {
                fail("Vérification de présence invalide : ${it.message}")
                // return@authorize leaves only this callback lambda, after fail has shown the
                // decode error.
                return@authorize
            }
            // An unauthorized reply shows no message here: recording is reset and onPresenceLost
            // hands control to the caller.
            if (!authorization.authorized) {
                recording.value = false
                onPresenceLost()
                return@authorize
            }
            // The resident is sent as a one-element JSON list of Entity, encoded with the same
            // json instance used for decoding.
            val entity = Entity(
                id = resident.id,
                name = resident.fullName,
                photoUrl = resident.computedPhotoUrl,
                type = EntityType.RESIDENT,
                roomNumber = resident.room
            )
            // The tablet knows the room and the resident only: no local type, place or presence times.
            GroovitApiClient.postSelectActionActage(
                smartphoneUuid,
                personnelCode,
                act.displayName,
                resident.room,
                "",
                "",
                resident.service,
                emptyList(),
                GroovitApiClient.json.encodeToString(ListSerializer(Entity.serializer()), listOf(entity)),
                comment,
                photo,
                resident.id,
                {
                    // Reset before onCompleted, so the button reads Valider again if the screen
                    // stays shown.
                    recording.value = false
                    onCompleted()
                },
                { fail("Impossible d'enregistrer l'actage : $it") }
            )
        },
        { fail("Impossible de vérifier la présence : $it") }
    )
}

/**
 * Renders the screen on a 1112 by 834 dp canvas. Its arguments come from
 * TabletActage.tabletActagePreview.
 */
@Preview(showBackground = true, widthDp = 1112, heightDp = 834)
@Composable
private fun TabletActageScreenPreview() {
    HealthcallTheme(false) {
        TabletActage.tabletActagePreview()
    }
}
