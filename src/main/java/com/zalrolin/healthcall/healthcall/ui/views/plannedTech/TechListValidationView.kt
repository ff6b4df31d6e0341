/*
 * Walks a resident's selected techs one at a time, collecting a comment, an optional voice
 * recording and a photo for each, then posting them before moving on. The view model only supplies
 * the list: the current index, the comment text, the audio value and the uploaded photo URLs are
 * remembered locally and shared by every callback. Audio transcription and photo upload go to
 * GroovitRepository first and fill that local state, which the next button then sends with
 * postTech. A successful post moves to the next tech and clears the inputs; after the last tech it
 * calls onBackPressed. The previews build the same screen from different mock tech lists.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.datasource.techListMock
import com.zalrolin.healthcall.healthcall.data.datasource.techListMockBothRequired
import com.zalrolin.healthcall.healthcall.data.datasource.techListMockCommentRequired
import com.zalrolin.healthcall.healthcall.data.datasource.techListMockNoneRequired
import com.zalrolin.healthcall.healthcall.data.datasource.techListMockPhotoRequired
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import com.zalrolin.healthcall.healthcall.ui.views.plannedTech.components.TechItem
import kotlinx.serialization.json.Json

/**
 * Everything is drawn from the view model's selected techs. Only currentIndex picks which tech is
 * shown, and the per-tech inputs are cleared whenever that index changes.
 */
@Composable
fun TechListValidationView(
    resident: Resident,
    techListViewModel: TechListViewModel,
    onBackPressed: () -> Unit,
){
    // collectAsState recomposes the screen each time the view model's selectedCares flow emits a
    // new list.
    val techs by techListViewModel.selectedCares.collectAsState()
    val context = LocalContext.current
    // Only the previous and next buttons change this index. Previous is shown only above 0, and
    // next increments only below techs.size - 1, so the index stays in 0..techs.size-1 as long as
    // the list does not shrink.
    var currentIndex by remember { mutableIntStateOf(0) }
    var comment by remember { mutableStateOf("") }
    var audio by remember { mutableStateOf("") }
    var isTranscribing by remember { mutableStateOf(false) }
    var isUploadingPhoto by remember { mutableStateOf(false) }
    // A snapshot state list, so add and clear trigger recomposition of the thumbnails and of the
    // camera button flag. Only its first entry is ever posted.
    var photoUrls = remember { mutableStateListOf<String>() }
    var isSubmitting by remember { mutableStateOf(false) }

    // With an empty list nothing at all is rendered, not even the back button.
    if(techs.isNotEmpty()) Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .background(MaterialTheme.colorScheme.surface)
    )
    {
        // This relies on currentIndex being within range for the current list. See the rule noted
        // on the index declaration.
        val currentTech = techs[currentIndex]
        // A code of "3" on either input type is what blocks the next button. For example, a
        // comment type of "3" with a comment of "  " gives invalidComment = true, because isBlank
        // ignores whitespace.
        val isCommentRequired = currentTech.commentInputTechType?.code == "3"
        val isPhotoRequired = currentTech.photoInputTechType?.code == "3"
        val invalidComment = isCommentRequired && comment.isBlank()
        val invalidPhoto = isPhotoRequired && photoUrls.isEmpty()

        // Row comportant l'icône retour, l'affichage du numéro de soin et un espace vide
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = onBackPressed) {
                Icon(
                    painter = painterResource(R.drawable.ic_arrow_left),
                    contentDescription = "Retour",
                    tint = MaterialTheme.colorScheme.error,
                    modifier = Modifier.size(48.dp)
                )
            }

            // The counter is 1-based. With 3 techs and currentIndex 0, the title receives 1 and 3.
            Text(
                text = stringResource(id = R.string.care_list_validation_title, currentIndex + 1, techs.size),
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.onBackground
            )

            // This spacer is the same 48dp width as the back icon, so SpaceBetween keeps the title
            // centred.
            Spacer(modifier = Modifier.width(48.dp))
        }
        Spacer(Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.background),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            ) {
                // Renders the current tech with constant flags and a no-op callback, so nothing on
                // the card can change the selection.
                TechItem(Modifier, currentTech, false, {}, false)
                Spacer(Modifier.height(16.dp))

                // Affichage de la section commentaire
                val isShowCommentInput = currentTech.commentInputTechType?.code == "1"
                // The comment input is shown only for a comment code of "1", and the photo input
                // only for a photo code of "1". The required flags are passed separately, so an
                // input can be marked required without being shown.
                CommentSection(
                    null,
                    comment,
                    isCommentRequired,
                    isPhotoRequired,
                    isShowCommentInput,
                    currentTech.photoInputTechType?.code == "1",
                    onCommentChange = {
                        comment = it
                        isTranscribing = false
                    },
                    onAudioReceived = { wavFile ->
                        GroovitRepository.transcribeWavForTech(
                            resident.room,
                            wavFile,
                            onSuccess = { transcriptionResult ->
                                Log.d("HealthCallDEV", "Transcription API result : $transcriptionResult")
                                val transcription =
                                    Json.Default.decodeFromString<TranscriptionResult>(
                                        transcriptionResult
                                    )
                                val text = transcription.text
                                audio = transcription.audio
                                Log.d("HealthCallDEV", "Text: $text, Audio: $audio")
                                comment = transcription.text
                                isTranscribing = false
                            },
                            onError = { error ->
                                Log.e("HealthCallDEV", "Error transcribing audio : $error")
                                Toast.makeText(
                                    context,
                                    context.getString(R.string.transcription_error),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        )
                    },
                    onPhotoReceived = { photoFile ->
                        GroovitRepository.postTechPhoto(
                            photoFile,
                            onSuccess = { response ->
                                Log.d("TechListValidation", "Response groovit api after posting the care photo : $response")
                                if (response.url != null) {
                                    Handler(Looper.getMainLooper()).post {
                                        photoUrls.add(response.url)
                                        isUploadingPhoto = false
                                    }
                                } else {
                                    Log.e("TechListValidation", "Error: URL is null")
                                }
                            },
                            onError = { error ->
                                Log.e("TechListValidation", "Error posting photo : $error")
                            }
                        )
                    },
                    showCameraButton = photoUrls.size < 1
                )
                // These two messages depend only on their flags, not on invalidComment or
                // invalidPhoto.
                if(isTranscribing){
                    Text(
                        text = stringResource(R.string.comment_required_error),
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.Red,
                        fontSize = 14.sp
                    )
                }
                if(isUploadingPhoto){
                    Text(
                        text = stringResource(R.string.photo_required_error),
                        modifier = Modifier.padding(top = 4.dp),
                        color = Color.Red,
                        fontSize = 14.sp
                    )
                }

                Spacer(Modifier.height(8.dp))

                // Miniatures des photos avec LazyRow et clé explicite
                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each URL serves as the item key. LazyRow keys must be unique, so the same
                    // URL appearing twice in photoUrls would throw.
                    items(
                        photoUrls,
                        key = { it }
                    ) { url ->
                        PhotoThumbnail(url = url)
                    }
                }

                // Boutons de navigation
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // On the first tech the left button leaves the screen instead of going back,
                    // which keeps the index from dropping below 0.
                    if (currentIndex == 0) {
                        Button(
                            onClick = onBackPressed,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(20),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.background
                            ),
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    modifier = Modifier.padding(end = 8.dp),
                                    painter = painterResource(R.drawable.ic_arrow_left),
                                    contentDescription = stringResource(R.string.quit)
                                )
                                Text(stringResource(R.string.quit))
                            }
                        }
                    } else {
                        // Going back clears the inputs rather than restoring them. A tech already
                        // posted shows an empty form when revisited.
                        Button(
                            onClick = {
                                currentIndex--
                                comment = ""
                                audio = ""
                                photoUrls.clear()
                                isTranscribing = false
                                isUploadingPhoto = false
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(20),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.background
                            )
                        ) {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Start
                            ) {
                                Icon(
                                    painter = painterResource(R.drawable.ic_arrow_left),
                                    contentDescription = stringResource(R.string.previous)
                                )
                                Spacer(Modifier.width(4.dp))
                                Text(text = stringResource(R.string.previous))
                            }
                        }
                    }

                    // Blocks double submission while a post is in flight, and blocks submission
                    // while a required comment or photo is missing.
                    val canContinue = !isSubmitting && !invalidComment && !invalidPhoto

                    // Sends the current tech's id, the comment, the audio value and the first
                    // photo URL. With no photo, an empty string is sent in its place.
                    Button(
                        onClick = {
                            isSubmitting = true
                            GroovitRepository.postTech(
                                currentTech.id,
                                comment,
                                audio,
                                photoUrls.firstOrNull() ?: "",
                                onSuccess = { response ->
                                    Log.d("HealthCallDEV", "Post tech response : $response")
                                    isSubmitting = false
                                    if (currentIndex < techs.size - 1) {
                                        // Advancing and clearing are posted to the main looper, so
                                        // the index change and the list clear happen on the main
                                        // thread. The success toast appears only between techs.
                                        Handler(Looper.getMainLooper()).post {
                                            currentIndex++
                                            comment = ""
                                            audio = ""
                                            photoUrls.clear()
                                            isTranscribing = false
                                            isUploadingPhoto = false
                                            Toast.makeText(
                                                context,
                                                context.getString(R.string.tech_validation_success),
                                                Toast.LENGTH_LONG
                                            ).show()
                                        }
                                    } else {
                                        // After the last tech the screen is left directly, with no
                                        // success toast and no reset of the inputs.
                                        onBackPressed()
                                    }
                                },
                                onError = { error ->
                                    Log.e("HealthCallDEV", "Error posting planned care : $error")
                                    isSubmitting = false
                                    Handler(Looper.getMainLooper()).post {
                                        Toast.makeText(
                                            context,
                                            context.getString(R.string.tech_validation_error),
                                            Toast.LENGTH_LONG
                                        ).show()
                                    }
                                }
                            )
                        },
                        modifier = Modifier.weight(1f),
                        enabled = canContinue,
                        shape = RoundedCornerShape(20),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        // The label is chosen in order: in-flight first, then last item. With 3
                        // techs, index 2 shows the finish label and indices 0 and 1 show the next
                        // label.
                        if (isSubmitting) {
                            Text(stringResource(R.string.loading))
                        } else if (currentIndex == techs.size - 1) {
                            Text(stringResource(R.string.terminer))
                        } else {
                            Text(stringResource(R.string.suivant))
                        }
                    }
                }
            }
        }
    }

}

// One 80dp image per photo URL
@Composable
private fun PhotoThumbnail(url: String) {
    // Coil loads the URL asynchronously. A null contentDescription leaves the image without a
    // description for accessibility services.
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier.size(80.dp)
    )
}

/**
 * Previews the screen with the general mock tech list and a no-op back action.
 */
@Preview(showBackground = true)
@Composable
fun TechListValidationPreview() {
    val context = LocalContext.current
    // SharedPreferenceHelper is initialised with the preview context before the view model is
    // built.
    SharedPreferenceHelper.init(context)
    val resident = mockResident
    val caresMock = techListMock
    // The Entity is built from the mock resident's id and room, with empty name and photo fields.
    val dummyEntity = Entity(
        id = resident.id,
        name = "",
        photoUrl = "",
        type = EntityType.RESIDENT,
        roomNumber = resident.room
    )

    // remember creates the view model and fills its list once, so recompositions do not reload the
    // mock data.
    val dummyViewModel = remember {
        TechListViewModelFactory(dummyEntity).create(TechListViewModel::class.java).also {
            it.updateSelectedTechList(caresMock)
        }
    }

    // The network callbacks in this view still call GroovitRepository if a preview is interacted
    // with.
    TechListValidationView(
        resident = resident,
        techListViewModel = dummyViewModel,
        onBackPressed = {}
    )
}

/**
 * Same setup as the first preview, but the list comes from techListMockCommentRequired.
 */
@Preview(showBackground = true)
@Composable
fun TechListValidationPreview_CommentRequired() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    val resident = mockResident
    val caresMock = techListMockCommentRequired
    val dummyEntity = Entity(
        id = resident.id,
        name = "",
        photoUrl = "",
        type = EntityType.RESIDENT,
        roomNumber = resident.room
    )

    val dummyViewModel = remember {
        TechListViewModelFactory(dummyEntity).create(TechListViewModel::class.java).also {
            it.updateSelectedTechList(caresMock)
        }
    }

    TechListValidationView(
        resident = resident,
        techListViewModel = dummyViewModel,
        onBackPressed = {}
    )
}

/**
 * Same setup, but the list comes from techListMockPhotoRequired.
 */
@Preview(showBackground = true)
@Composable
fun TechListValidationPreview_PhotoRequired() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    val resident = mockResident
    val caresMock = techListMockPhotoRequired
    val dummyEntity = Entity(
        id = resident.id,
        name = "",
        photoUrl = "",
        type = EntityType.RESIDENT,
        roomNumber = resident.room
    )

    val dummyViewModel = remember {
        TechListViewModelFactory(dummyEntity).create(TechListViewModel::class.java).also {
            it.updateSelectedTechList(caresMock)
        }
    }

    TechListValidationView(
        resident = resident,
        techListViewModel = dummyViewModel,
        onBackPressed = {}
    )
}

/**
 * Same setup, but the list comes from techListMockBothRequired.
 */
@Preview(showBackground = true)
@Composable
fun TechListValidationPreview_BothRequired() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    val resident = mockResident
    val caresMock = techListMockBothRequired
    val dummyEntity = Entity(
        id = resident.id,
        name = "",
        photoUrl = "",
        type = EntityType.RESIDENT,
        roomNumber = resident.room
    )

    val dummyViewModel = remember {
        TechListViewModelFactory(dummyEntity).create(TechListViewModel::class.java).also {
            it.updateSelectedTechList(caresMock)
        }
    }

    TechListValidationView(
        resident = resident,
        techListViewModel = dummyViewModel,
        onBackPressed = {}
    )
}

/**
 * Same setup, but the list comes from techListMockNoneRequired.
 */
@Preview(showBackground = true)
@Composable
fun TechListValidationPreview_NoneRequired() {
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    val resident = mockResident
    val caresMock = techListMockNoneRequired
    val dummyEntity = Entity(
        id = resident.id,
        name = "",
        photoUrl = "",
        type = EntityType.RESIDENT,
        roomNumber = resident.room
    )

    val dummyViewModel = remember {
        TechListViewModelFactory(dummyEntity).create(TechListViewModel::class.java).also {
            it.updateSelectedTechList(caresMock)
        }
    }

    // This renders the same screen as the other previews, differing only in the mock list loaded
    // above.
    TechListValidationView(
        resident = resident,
        techListViewModel = dummyViewModel,
        onBackPressed = {}
    )
}
