/*
 * Builds the screen where an action is recorded for a call. CallActageView frames the call in a
 * CallCard with a back button. Inside the card, ActageFields collects a chosen entry from
 * actageList, a comment and an uploaded photo, all kept in remembered Compose state. ActageFields
 * reports the choice only through onValidate; CallActageView then reads the stored user,
 * serializes the call's entities to JSON and posts everything through GroovitApiClient. Success
 * and both failure paths show a toast and then call onCancel on the main thread, so the screen
 * closes once a sent request ends. While the form is open, GroovitRepository turns recorded audio
 * into comment text and uploads photos.
 */
package com.zalrolin.healthcall.healthcall.ui.views.callActage

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.ActageItem
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.CallStatus
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.ErrorApiResponse
import com.zalrolin.healthcall.healthcall.data.model.RequestedBy
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.data.model.photoInputType
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.components.CallCard
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import java.time.LocalTime
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CallActageView(
    call: Call, actageList: List<ActageItem> = emptyList(), onCancel: () -> Unit, entity: Entity? = null
) {
    // Captured here so the asynchronous API callbacks below can still build toasts and read string
    // resources after this composable has returned.
    val context = LocalContext.current

    Surface(
        color = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.surface,
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        // The top bar has an empty title and a single back arrow that calls onCancel, the same
        // exit used by the form's cancel button and by every completed request.
        Scaffold(
            modifier = Modifier
                .background(color = MaterialTheme.colorScheme.surface),
            topBar = {
                TopAppBar(
                    title = {
                    },
                    modifier = Modifier.background(MaterialTheme.colorScheme.surface),
                    navigationIcon = {
                        IconButton(onClick = {
                            onCancel()
                        }) {
                            Icon(
                                imageVector = Icons.Default.ArrowBack,
                                contentDescription = "Retour"
                            )
                        }
                    })
            },
            containerColor = MaterialTheme.colorScheme.background
        ) { innerPadding ->
            Column(modifier = Modifier
                .padding(innerPadding)
                .padding(horizontal = 8.dp)
                .verticalScroll(rememberScrollState())) {
                // The two empty lambdas give CallCard's first two callbacks no action. The entity
                // is handed over as a one-element list only when its type is RESIDENT; a null
                // entity or any other type passes null. The trailing lambda supplies the form as
                // the card's content.
                CallCard(
                    call,
                    {},
                    {},
                    entity?.takeIf { it.type == EntityType.RESIDENT }?.let { listOf(it) }
                ) {
                    Column(
                        modifier = Modifier.padding(horizontal = 8.dp)
                    ) {
                        Spacer(Modifier.size(16.dp))
                        ActageFields(
                            call = call,
                            actageList = actageList,
                            onCancel = { onCancel() },
                            onValidate = { actage, comment, photo ->
                                val jsonEntityList = Json.encodeToString(ListSerializer(Entity.serializer()), call.entityList)
                                val user: User? =  UserManager.getUser()
                                if (user != null) {
                                    // Sent only when UserManager returns a user; with no stored
                                    // user nothing is posted, no toast appears and the screen
                                    // stays open. Device id and code come from the user, and the
                                    // room, place, service and presence fields come from the call.
                                    // The entity list travels as one JSON string built with the
                                    // Entity serializer, a null photo is sent as an empty string,
                                    // and entity?.id stays null when no entity was given.
                                    GroovitApiClient.postSelectActionActage(
                                        user.deviceId,
                                        user.code,
                                        actage,
                                        call.roomNumber,
                                        call.roomType,
                                        call.place,
                                        call.service,
                                        call.presenceTime,
                                        jsonEntityList,
                                        comment,
                                        photo.orEmpty(),
                                        entity?.id,
                                        { response ->
                                            Log.d(
                                                "CallActageView",
                                                "Action actage selected : $response"
                                            )
                                            // Posting to the main Looper runs the toast and
                                            // onCancel on the main thread, whatever thread invoked
                                            // the success callback.
                                            Handler(Looper.getMainLooper()).post {
                                                Toast.makeText(
                                                    context,
                                                    context.getString(R.string.actage_validated),
                                                    Toast.LENGTH_LONG
                                                ).show()
                                                // The toast is queued before the screen is closed,
                                                // so the long toast stays visible after onCancel
                                                // returns.
                                                onCancel()
                                            }
                                        },
                                        { error ->
                                            Log.e(
                                                "CallActageView",
                                                "Error posting action actage : $error"
                                            )
                                            // The error reads "Erreur HTTP <code> : <body>"; the
                                            // body is treated as JSON. Any parse failure falls back
                                            // to null, including the default Json rejecting unknown
                                            // keys or a non-JSON body. The generic unknown_error
                                            // message is then shown instead of a server message.
                                            val apiErrorResponse: ErrorApiResponse? =
                                                try {
                                                    // substringAfter returns the whole string when the "
                                                    // : " separator is missing, so a bare JSON body is
                                                    // still parsed. Example: Erreur HTTP 400 :
                                                    // {"message":"Chambre inconnue"} leaves only the
                                                    // JSON object, and if that matches ErrorApiResponse
                                                    // its message becomes the toast text.
                                                    Json.decodeFromString<ErrorApiResponse>(error.substringAfter(" : "))
                                                } catch (e: Exception) {
                                                    null
                                                }

                                            // Both branches close the screen after their toast.
                                            // They differ only in showing the server's message or
                                            // the generic unknown_error string.
                                            if (apiErrorResponse != null) {
                                                Handler(Looper.getMainLooper()).post {
                                                    Toast.makeText(
                                                        context,
                                                        apiErrorResponse.message,
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                    onCancel()
                                                }

                                            } else {
                                                Handler(Looper.getMainLooper()).post {
                                                    Toast.makeText(
                                                        context,
                                                        context.getString(R.string.unknown_error),
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                    onCancel()
                                                }
                                            }
                                        }
                                    )
                                }
                            })
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ActageFields(
    call: Call,
    actageList: List<ActageItem>, // ✅ liste dynamique
    onCancel: () -> Unit,
    onValidate: (String, String, String?) -> Unit
) {
    // All form state uses remember, so it survives recomposition but not leaving the composition.
    // A fresh composition starts with nothing selected, an empty comment and no photos.
    var expanded by remember { mutableStateOf(false) }
    var selected by remember { mutableStateOf<ActageItem?>(null) }
    var comment by remember { mutableStateOf("") }

    // photos holds the image URLs returned by uploads and drives only the thumbnail row and the
    // camera rule. photo holds the photo field of the latest upload and is the value handed to
    // onValidate. The upload callback writes both together.
    val photos = remember { mutableStateListOf<String>() }
    var photo by remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current

    // Runs on every recomposition and logs each item as displayName: needsComment.
    Log.d("HealthCallDEV", "Actage items: ${actageList.joinToString { "${it.displayName}: ${it.needsComment}" }},}")

    LaunchedEffect(actageList) {
        // Keyed on actageList, so it runs on first composition and again whenever a different list
        // instance arrives. With exactly one item, that item is selected and the comment and photo
        // fields appear without a tap. With zero or several items the user must pick from the
        // dropdown, and an existing selection is left as it is.
        if (actageList.size == 1) selected = actageList.first()
    }

    // These flags are recomputed from the current selection on each recomposition. With nothing
    // selected, photoMode is null, so photoAllowed is true and photoRequired is false. The camera
    // still stays hidden, because the section below renders only once an item is selected.
    val needsComment = selected?.needsComment == true
    val photoMode = selected?.photoInputType
    val photoAllowed = photoMode != ActageInputType.DISABLED
    val photoRequired = photoMode == ActageInputType.REQUIRED

    // commentValid is false until an item is chosen. After that it fails only when the item needs
    // a comment and the text is blank, so a comment of three spaces does not count. photoValid
    // passes when nothing is chosen or the mode is not REQUIRED, and otherwise needs at least one
    // uploaded URL. Example: an item with needsComment true and mode REQUIRED keeps submit
    // disabled until a non-blank comment is typed and one upload has returned a URL.
    val commentValid = selected != null && (!needsComment || comment.isNotBlank())
    val photoValid = selected == null || (!photoRequired || photos.isNotEmpty())

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The field is read-only and anchored with menuAnchor, so tapping it opens the menu rather
        // than a keyboard. It shows the selected displayName, or the placeholder string while
        // nothing is selected.
        ExposedDropdownMenuBox(
            expanded = expanded,
            onExpandedChange = { expanded = it },
            modifier = Modifier.fillMaxWidth()
        ) {
            OutlinedTextField(
                value = selected?.displayName.orEmpty(),
                onValueChange = {},
                modifier = Modifier
                    .fillMaxWidth()
                    .menuAnchor(),
                readOnly = true,
                placeholder = {
                    Text(
                        text = stringResource(id = R.string.actage_default_value),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                },
                trailingIcon = {
                    ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = MaterialTheme.colorScheme.background,
                    unfocusedContainerColor = MaterialTheme.colorScheme.background,
                    focusedBorderColor = Color.Gray,
                    unfocusedBorderColor = MaterialTheme.colorScheme.onSurface
                )
            )

            ExposedDropdownMenu(
                expanded = expanded,
                onDismissRequest = { expanded = false }
            ) {
                // Adds one menu entry per item, in list order. Picking another item replaces
                // selected and closes the menu but keeps the typed comment and any uploaded
                // photos. Those values carry over to the new choice and are checked again against
                // its rules.
                actageList.forEach { item ->
                    DropdownMenuItem(
                        text = {
                            HealthcallTheme {
                                Text(
                                    item.displayName,
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                            }
                        },
                        onClick = {
                            selected = item
                            expanded = false
                        }
                    )
                }
            }
        }

        // The comment, audio, camera and thumbnail controls exist only once an item is chosen. The
        // log repeats the derived flags and the two visibility expressions passed to
        // CommentSection.
        if (selected != null) {
            Log.d(
                "HealthCallDEV",
                "Actage -> name='${selected?.displayName}', needsComment=$needsComment, " +
                    "photoType=$photoMode, isPhotoMandatory=$photoRequired, allowsPhoto=$photoAllowed, " +
                    "commentLen=${comment.length}, photoCount=${photos.size}, " +
                    "showCameraButton=${photoAllowed && call.status != CallStatus.ESCAPE_ALERT && photos.size < 1}, " +
                    "showAudioButton=${(selected?.audio ?: true) && call.status != CallStatus.ESCAPE_ALERT}"
            )
            // The camera is offered only when the item allows photos, the call is not an
            // ESCAPE_ALERT and photos is still empty, so it disappears once one URL has been
            // added. The audio control shows unless the item's audio flag is false or the call is
            // an ESCAPE_ALERT; a null flag counts as true. A transcription is decoded as
            // TranscriptionResult and its text is appended after one space. For example, an empty
            // comment plus the text lit bloqué becomes " lit bloqué".
            CommentSection(
                comment = comment,
                needsComment = needsComment,
                isPhotoMandatory = photoRequired,
                onCommentChange = { comment = it },
                onAudioReceived = { audioFileBase64 ->
                    GroovitRepository.transcribeWavForCare(
                        roomNumber = call.roomNumber,
                        wavBase64 = audioFileBase64,
                        onSuccess = { transcriptionRawResult ->
                            Log.d("HealthCallDEV", "Transcription API result : $transcriptionRawResult")
                            val transcriptionResult = Json.decodeFromString<TranscriptionResult>(transcriptionRawResult)
                            val cleanedText = transcriptionResult.text
                            Log.d("HealthCallDEV", "Text: ${cleanedText}, Audio: ${transcriptionResult.audio}")
                            comment = comment + " " + cleanedText
                        },
                        onError = { error ->
                            Log.e("HealthCallDEV", "Error transcribing audio : $error")
                            Toast.makeText(context, context.getString(R.string.transcription_error), Toast.LENGTH_LONG).show()
                        }
                    )
                },
                onPhotoReceived = { photoFile ->
                    GroovitRepository.postActagePhoto(
                        photoFile = photoFile,
                        onSuccess = { response ->
                            if (response.url != null) {
                                // Both writes are posted to the main Looper because photos and
                                // photo are Compose state read during composition. A response
                                // without a URL is ignored entirely, leaving photos and photo
                                // unchanged; upload errors are only logged.
                                Handler(Looper.getMainLooper()).post {
                                    photos.add(response.url.toString())
                                    photo = response.photo
                                }
                            }
                        },
                        onError = { error -> Log.e("HealthCallDEV", "Error posting photo : $error") }
                    )
                },
                showCameraButton = photoAllowed && call.status != CallStatus.ESCAPE_ALERT && photos.size < 1,
                audio = (selected?.audio ?: true) && call.status != CallStatus.ESCAPE_ALERT
            )

            // Shows one thumbnail per entry in photos, in upload order, and grows as uploads
            // append URLs.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(photos) { photoUrl ->
                    photoItem(photoUrl)
                }
            }
        }

        // Both buttons take weight 1f, so they split the row width equally.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel calls onCancel directly and sends nothing, whatever has been entered.
            Button(
                onClick = { onCancel() },
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    contentColor = MaterialTheme.colorScheme.onBackground
                ),
                shape = RoundedCornerShape(20)
            ) { Text(stringResource(id = R.string.btn_cancel)) }
            // Enabled only when an item is chosen and both the comment and photo rules pass. The
            // click passes the item's displayName rather than the item itself, plus the current
            // comment and photo; photo is null when no upload has set it.
            Button(
                onClick = { selected?.let { onValidate(it.displayName, comment, photo) } },
                modifier = Modifier.weight(1f),
                enabled = selected != null && commentValid && photoValid,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.background
                ),
                shape = RoundedCornerShape(20)
            ) { Text(stringResource(id = R.string.btn_sumit)) }
        }
    }
}


// One 80dp image per uploaded photo URL
@Composable
private fun photoItem(photoUrl: String) {
    // With contentDescription null, accessibility services treat the thumbnail as decorative. Coil
    // loads the URL asynchronously into a fixed 80dp square.
    AsyncImage(
        model = photoUrl,
        contentDescription = null,
        modifier = Modifier.size(80.dp)
    )
}

/**
 * Three items means the LaunchedEffect selects nothing, so only the empty dropdown and the buttons
 * render, with submit disabled. The entity is null, so CallCard receives null for its entity list.
 */
@Preview(showBackground = true)
@Composable
fun PreviewCallActageView() {
    HealthcallTheme {
        // Every preview builds this same CALLING call for room 101 with an empty entityList, so a
        // submit from it would send the JSON text [] as the entity list.
        val call = Call(
            status = CallStatus.CALLING,
            place = "Chambre",
            service = "Aide soignant",
            roomNumber = "101",
            roomType = "Simple",
            startTime = LocalTime.of(10, 0),
            entityList = emptyList(),
            durationInMillis = 0, roomCodeType = 1, statusName = "Appel"
        )
        val actageList: List<ActageItem> = listOf(
            ActageItem("Réinitialiser le capteur", false, photoType = ActageInputType.DISABLED.code),
            ActageItem("Problème avec le matelas", true, photoType = ActageInputType.DISABLED.code),
            ActageItem("Problème avec le freinage du lit", true, photoType = ActageInputType.OPTIONAL.code)
        )

        CallActageView(
            call = call,
            actageList = actageList,
            onCancel = {},
            entity = null
        )
    }
}

  /**
   * Has a single item with photo mode OPTIONAL, so once effects run the LaunchedEffect selects it
   * and the comment section appears. It differs from the none-required preview only in its second
   * argument, true here.
   */
  @Preview(showBackground = true, name = "Commentaire obligatoire")
  @Composable
  fun PreviewCallActageView_CommentRequired() {
      HealthcallTheme {
          val call = Call(
              status = CallStatus.CALLING,
              place = "Chambre",
              service = "Aide soignant",
              roomNumber = "101",
              roomType = "Simple",
              startTime = LocalTime.of(10, 0),
              entityList = emptyList(),
              durationInMillis = 0, roomCodeType = 1, statusName = "Appel"
          )
          val actageList: List<ActageItem> = listOf(
              ActageItem("Problème avec le freinage du lit", true, photoType = ActageInputType.OPTIONAL.code)
          )

          CallActageView(
              call = call,
              actageList = actageList,
              onCancel = {},
              entity = null
          )
      }
}

  /**
   * Has a single item with photo mode REQUIRED, so once it is selected, submit also needs an
   * uploaded photo URL.
   */
  @Preview(showBackground = true, name = "Photo obligatoire")
    @Composable
    fun PreviewCallActageView_PhotoRequired() {
        HealthcallTheme {
            val call = Call(
                status = CallStatus.CALLING,
                place = "Chambre",
                service = "Aide soignant",
                roomNumber = "101",
                roomType = "Simple",
                startTime = LocalTime.of(10, 0),
                entityList = emptyList(),
                durationInMillis = 0, roomCodeType = 1, statusName = "Appel"
            )
            val actageList: List<ActageItem> = listOf(
                ActageItem("Problème avec le freinage du lit", false, photoType = ActageInputType.REQUIRED.code)
            )

            CallActageView(
                call = call,
                actageList = actageList,
                onCancel = {},
                entity = null
            )
        }
    }

      /**
       * Matches the photo-required preview except for the second argument, true here instead of
       * false.
       */
      @Preview(showBackground = true, name = "Commentaire + Photo obligatoires")
      @Composable
      fun PreviewCallActageView_BothRequired() {
          HealthcallTheme {
              val call = Call(
                  status = CallStatus.CALLING,
                  place = "Chambre",
                  service = "Aide soignant",
                  roomNumber = "101",
                  roomType = "Simple",
                  startTime = LocalTime.of(10, 0),
                  entityList = emptyList(),
                  durationInMillis = 0, roomCodeType = 1, statusName = "Appel"
              )
              val actageList: List<ActageItem> = listOf(
                  ActageItem("Problème avec le freinage du lit", true, photoType = ActageInputType.REQUIRED.code)
              )

              CallActageView(
                  call = call,
                  actageList = actageList,
                  onCancel = {},
                  entity = null
              )
          }
}

    /**
     * Photo mode OPTIONAL, so the camera is offered but a photo is never needed to submit.
     */
    @Preview(showBackground = true, name = "Aucun champ obligatoire")
    @Composable
    fun PreviewCallActageView_NoneRequired() {
        HealthcallTheme {
            val call = Call(
                status = CallStatus.CALLING,
                place = "Chambre",
                service = "Aide soignant",
                roomNumber = "101",
                roomType = "Simple",
                startTime = LocalTime.of(10, 0),
                entityList = emptyList(),
                durationInMillis = 0, roomCodeType = 1, statusName = "Appel"
            )
            val actageList: List<ActageItem> = listOf(
                ActageItem("Problème avec le freinage du lit", false, photoType = ActageInputType.OPTIONAL.code)
            )

            CallActageView(
                call = call,
                actageList = actageList,
                onCancel = {},
                entity = null
            )
        }
    }


        /**
         * Photo mode DISABLED makes photoAllowed false, so CommentSection receives
         * showCameraButton false and no photo can be added.
         */
        @Preview(showBackground = true, name = "Photo désactivée")
        @Composable
        fun PreviewCallActageView_PhotoDisabled() {
            HealthcallTheme {
                val call = Call(
                    status = CallStatus.CALLING,
                    place = "Chambre",
                    service = "Aide soignant",
                    roomNumber = "101",
                    roomType = "Simple",
                    startTime = LocalTime.of(10, 0),
                    entityList = emptyList(),
                    durationInMillis = 0, roomCodeType = 1, statusName = "Appel"
                )
                val actageList: List<ActageItem> = listOf(
                    ActageItem("Réinitialiser le capteur", false, photoType = ActageInputType.DISABLED.code)
                )

                CallActageView(
                    call = call,
                    actageList = actageList,
                    onCancel = {},
                    entity = null
                )
            }
}
