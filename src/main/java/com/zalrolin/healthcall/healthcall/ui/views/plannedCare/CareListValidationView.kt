/*
 * Steps through the cares held in CareListViewModel's selectedCares one at a time, so the user can
 * add a comment, an audio note transcribed into text and at most one photo before each care is
 * posted through GroovitRepository. The composable's local index picks the current care, while
 * comment, audio and photos are local state that is cleared whenever the index moves. A photo
 * upload writes the returned photo id back into the current care object, and postPlannedCare later
 * reads it from there when Next is pressed. A successful post moves to the next care, or calls
 * onBackPressed after the last one. Network callbacks change UI state by posting to the main
 * looper, and a preview builds the view model from mock data.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.careListMock
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.model.ActageInputType
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.TranscriptionResult
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.components.CareItem
import com.zalrolin.healthcall.healthcall.ui.views.callActage.components.CommentSection
import kotlinx.serialization.json.Json

/**
 * Renders the care at cares[index] with its input section and Back/Next buttons. Every per-care
 * value lives in remembered local state, and the shared care object is changed only by writing a
 * photo id into it.
 */
@Composable
fun CareListValidationView(
    resident: Resident,
    careListViewModel: CareListViewModel,
    onBackPressed: () -> Unit,
) {
    // Recomposes whenever the view model publishes a new selected list, so cares[index] always
    // reads the latest list.
    val cares by careListViewModel.selectedCares.collectAsState()
    val context = LocalContext.current

    // These are kept with remember rather than rememberSaveable, so they return to their initial
    // values if this composition is rebuilt from scratch, for example after an activity
    // recreation.
    var index by remember { mutableIntStateOf(0) }
    var comment by remember { mutableStateOf("") }
    // Holds the audio field returned by the last successful transcription and is sent as-is on
    // post, so it stays empty unless a transcription succeeded for this care.
    var audio by remember { mutableStateOf("") }
    // Holds only display URLs for the thumbnails. The id sent to the server is kept separately in
    // cares[index].photo.
    val photos = remember { mutableStateListOf<String>() }
    // While true, Next is disabled and shows the loading label, so one care cannot be posted twice
    // concurrently.
    var isSubmitting by remember { mutableStateOf(false) }


    // Returns before any layout when nothing is selected, which also keeps the cares[index] reads
    // below from running on an empty list; the remembered state above is still declared first, so
    // the call order stays stable.
    if (cares.isEmpty()) return

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .background(MaterialTheme.colorScheme.surface),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {

        // Derives the input rule from the care's photo field, which holds the input code before
        // any upload. Because the key is only index, the rule stays as computed even after an
        // upload overwrites photo with an id, and it is recomputed only when index changes.
        val type = remember(index) { ActageInputType.fromCode(cares[index].photo) }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {

            //back button
            IconButton(onClick = onBackPressed) {
                Icon(
                    painter = painterResource(R.drawable.caret_left),
                    contentDescription = "Back",
                    tint = Color.Unspecified,
                    modifier = Modifier.size(24.dp)
                )
            }

            // Formats the position from one-based index and total, e.g. index 0 with 3 cares
            // passes 1 and 3 to care_list_validation_title.
            Text(
                text = stringResource(R.string.care_list_validation_title , index+1 , cares.size),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.titleLarge
            )

            // A fixed 48dp gap on the right gives the SpaceBetween row an end slot roughly as wide
            // as the back button's, so the title sits between two similar widths.
            Spacer(Modifier.width(48.dp))

        }


        Spacer(modifier = Modifier.height(16.dp))

        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(
                containerColor = MaterialTheme.colorScheme.background
            ),
        ) {

            //card content
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {

                //title of the actage
                Text(
                    text = cares[index].title,
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )

                Spacer(modifier = Modifier.height(16.dp))

                //care section
                CareItem(
                    care = cares[index],
                    isChecked = false,
                    onCheckedChange = {},
                    enabled = false
                )


                // In the comment section below, a comment is required when the rule is REQUIRED,
                // and photos are blocked when it is DISABLED. A successful transcription decodes
                // the JSON into TranscriptionResult, stores its audio and replaces whatever
                // comment was typed with the transcribed text. A failed transcription only logs
                // and shows a toast, leaving comment and audio unchanged.
                Spacer(modifier = Modifier.height(16.dp))


                //comment section
                CommentSection(
                    comment = comment,
                    needsComment = type == ActageInputType.REQUIRED,
                    isPhotoDisabled = type == ActageInputType.DISABLED,
                    onCommentChange = { comment = it },
                    onAudioReceived = { audioFileBase64 ->
                        GroovitRepository.transcribeWavForCare(
                            roomNumber = resident.room,
                            wavBase64 = audioFileBase64,
                            onSuccess = { result ->
                                Log.d("HealthCallDEV", "Transcription API result : $result")

                                val json = Json
                                val transcriptionResult =
                                    json.decodeFromString<TranscriptionResult>(result)

                                val text = transcriptionResult.text
                                audio = transcriptionResult.audio
                                Log.d("HealthCallDEV", "Text: $text, Audio: $audio")

                                comment = text
                            },
                            onError = { error ->

                                Log.e("HealthCallDEV", "Error transcribing audio : $error")

                                Toast.makeText(context , context.getString(R.string.transcription_error), Toast.LENGTH_LONG).show()

                            }
                        )
                    },
                    onPhotoReceived = { photoFile ->

                        GroovitRepository.postCarePhoto(
                            photoFile = photoFile,
                            onSuccess = { response ->

                                Log.d(
                                    "CareListValidation",
                                    "Response groovit api after posting the care photo : $response"
                                )

                                //update care with photo id for future posting
                                cares[index].photo = response.photo

                                //update photo url in the list (url to show)
                                if (response.url != null) {

                                    // The upload callback changes the snapshot list from the main
                                    // thread by posting to the main looper, whatever thread
                                    // delivers the response. The photo id above is written
                                    // directly, and without a URL no thumbnail is added, which
                                    // also keeps the camera button visible.
                                    Handler(Looper.getMainLooper()).post {
                                        photos.add(response.url)
                                    }

                                } else Log.e("HealthCallDEV", "Error: URL is null")

                            },
                            onError = { error ->
                                Log.e("HealthCallDEV", "Error posting photo : $error")
                            }
                        )

                    },
                    showCameraButton = type != ActageInputType.DISABLED && photos.size < 1
                )


                // The camera button needs photos to be empty and the rule to be anything but
                // DISABLED, so adding the one URL hides it until the list is cleared by Back or by
                // a successful Next.
                Spacer(modifier = Modifier.height(8.dp))

                LazyRow(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                        // Each URL is its own item key, and LazyRow needs keys to be unique. A
                        // repeated URL here would break the row. showCameraButton only allows an
                        // upload while photos is empty, so the list holds at most one entry from
                        // that path.
                        items(photos, key = { it }) { url ->
                            AsyncImage(
                                model = url,
                                contentDescription = null,
                                modifier = Modifier.size(80.dp)
                            )
                    }
                }

                Spacer(Modifier.height(8.dp))

                //buttons section
                //if index is not 0, then show "back" button that return to previous care
                //else show "back" button that return to care list view
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                    ) {

                    // On the first care, Back leaves the screen. On later cares, Back steps back
                    // one care and clears the comment, audio and photos, as Next does.
                    if (index == 0) {
                        Button(
                            onClick = onBackPressed,
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(20),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.background
                            )
                        ) {
                            Text(text = stringResource(R.string.back))
                        }
                    }
                    else {
                        Button(
                            onClick = {
                                index --
                                comment = ""
                                audio = ""
                                photos.clear()
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(20),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.background
                            )
                        ) {
                            Text(
                                text = stringResource(R.string.back),
                            )
                        }
                    }


                    //next button : when click , post the care and go to the next one
                    // if last item in list, posting care + return to care list view
                    Button(
                        onClick = {

                            isSubmitting = true

                            //post planned care
                            GroovitRepository.postPlannedCare(
                                id = cares[index].id,
                                idCaresPlanning = cares[index].idCaresPlanning,
                                comment = comment,
                                audio = audio,
                                // Until a photo is uploaded, photo still holds the input code
                                // ("1" to "3"), which is no photo id: nothing is sent then.
                                photo = if (photos.isEmpty()) "" else cares[index].photo,
                                isPast = cares[index].delay.isPast,
                                onSuccess = { response ->

                                    Log.d("HealthCallDEV", "Post planned care response : $response")

                                    isSubmitting = false

                                    if (index < cares.size - 1) {

                                        // This advances on the main looper and resets the per-care
                                        // inputs. With 3 cares, a success at index 1 passes 1 < 2
                                        // and moves to index 2, while a success at index 2 fails 2
                                        // < 2 and takes the else branch. index is read when the
                                        // callback runs, not when Next was pressed.
                                        Handler(Looper.getMainLooper()).post {
                                            index++
                                            comment = ""
                                            audio = ""
                                            photos.clear()

                                            // The success toast is shown only when there is a next
                                            // care. Finishing the last care leaves without a
                                            // toast.
                                            Toast.makeText(context , context.getString(R.string.planned_care_success), Toast.LENGTH_LONG).show()
                                        }
                                    }

                                    else {
                                        // Unlike the other branches, this call is made directly in
                                        // the callback and is not posted to the main looper.
                                        onBackPressed()
                                    }

                                },
                                onError = { error ->

                                    Log.e("HealthCallDEV", "Error posting planned care : $error")

                                    isSubmitting = false


                                    Handler(Looper.getMainLooper()).post {
                                        // After an error, index, comment, audio and photos are
                                        // left as they were, and resetting isSubmitting re-enables
                                        // Next, so pressing it again re-posts the same care with
                                        // the same inputs.
                                        Toast.makeText(context , context.getString(R.string.planned_care_error), Toast.LENGTH_LONG).show()
                                    }

                                }
                            )

                        },
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(20),
                        enabled = !isSubmitting,
                        colors = ButtonDefaults.buttonColors(
                            containerColor = MaterialTheme.colorScheme.primary
                        )
                    ) {
                        // Label priority is submitting first, then last-care, then the default.
                        Text(
                            text = when {
                                isSubmitting -> stringResource(R.string.loading)
                                // With 3 cares, only index 2 shows terminer, and indices 0 and 1
                                // show suivant.
                                index == cares.size - 1 -> stringResource(R.string.terminer)
                                        else -> stringResource(R.string.suivant)

                            }
                        )
                    }
                    
                }
            }
                
        }
        
    }
    
}



/**
 * Previews the screen against mock data; tapping Back here does nothing.
 */
@Preview
@Composable
fun CareListValidationPreview (){

    val context = LocalContext.current

    // Initialises SharedPreferenceHelper with the preview context before the view model is
    // created.
    SharedPreferenceHelper.init(context)

    val resident = mockResident

    val careList = careListMock

    // Wrapping this in remember builds the view model and fills its selected cares only once per
    // composition, so recompositions keep the same list and do not reset the index's data.
    val careListViewModel = remember {
        // Builds the Entity from the mock resident's id and room with type RESIDENT, then creates
        // the view model through its factory and seeds selectedCares with careListMock.
        CareListViewModelFactory(Entity(resident.id,"","",EntityType.RESIDENT,null,resident.room)).create(CareListViewModel::class.java )
            .also { it.updateSelectedCares(careList) }
    }

    CareListValidationView(
        resident = resident,
        careListViewModel = careListViewModel,
        onBackPressed = {}
    )

}
