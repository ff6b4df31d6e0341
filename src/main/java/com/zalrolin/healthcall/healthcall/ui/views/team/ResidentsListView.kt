/*
 * Shows a searchable, sortable list of residents, with an optional profile header, a sort dialog
 * and voice search. ResidentsListView holds all the state. Header and SortDialog are stateless and
 * only report edits and taps back through callbacks. Recorded audio goes to
 * GroovitRepository.transcribeWav, and the text it returns is appended to the query. Each query,
 * apply or transcription callback rebuilds sortedResidents from the unsorted residents with
 * sortedByFuzzyCriteria, and the LazyColumn renders that list.
 */
package com.zalrolin.healthcall.healthcall.ui.views.team

import android.content.Intent
import android.util.Log
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.residentsTest
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.sortedByFuzzyCriteria
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.components.GenericDropdown
import com.zalrolin.healthcall.healthcall.ui.components.HeaderWithProfile
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.careAi.AudioRecorderController
import com.zalrolin.healthcall.healthcall.ui.views.profile.ProfileActivity
import com.zalrolin.healthcall.healthcall.utils.extensions.cleanVoiceSearchQuery
import unnamed.AudioRecorderPopup

/**
 * An empty profileTitle hides the profile header, because Header checks the title with isNotEmpty,
 * and showSearch set to false hides the search and sort row. With the default empty residents
 * list, every sort returns nothing and the list stays empty.
 */
@Composable
fun ResidentsListView(
    residents: List<Resident> = emptyList(),
    showSearch: Boolean = true,
    profileTitle: String = "",
    ) {
    val context = LocalContext.current


    // These are the applied sort keys, the only values passed to sortedByFuzzyCriteria. Both start
    // as "Ascendant", one of the two keys SortDialog maps its labels to.
    var sortRoom by remember { mutableStateOf("Ascendant") }
    var sortName by remember { mutableStateOf("Ascendant") }
    // The dialog edits these pending copies, so the list does not change while the user picks.
    // onApply copies them into the applied keys, and onDismiss resets them from the applied keys
    // so the next opening shows what is in effect.
    var pendingSortRoom by remember { mutableStateOf(sortRoom) }
    var pendingSortName by remember { mutableStateOf(sortName) }
    // Passed as the fuzzy flag to every sortedByFuzzyCriteria call in this function.
    var fuzzyEnabled by remember { mutableStateOf(false) }
    // Holds the search text, which comes either from typing in Header or from a voice
    // transcription appended to it.
    var query by remember { mutableStateOf("") }

    var showDialog by remember { mutableStateOf(false) }

    // Keyed on residents, so this sort is computed again when the caller passes another list.
    // Otherwise it is recomputed only in the query, apply and transcription callbacks below, and
    // each of them must pass the same five arguments to keep the list consistent.
    var sortedResidents by remember(residents) {
        mutableStateOf(
            residents.sortedByFuzzyCriteria(
                sortRoom,
                sortName,
                fuzzyEnabled,
                query
            )
        )
    }
    // Set by the microphone button in Header, and cleared on cancel or as soon as the audio is
    // ready.
    var showAudioPopup by remember { mutableStateOf(false) }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .background(MaterialTheme.colorScheme.surface)
    ) {


        // Query is assigned before the sort so that the sort reads the new text. The sort starts
        // from residents, not from sortedResidents, so removing characters widens the results
        // again.
        Header(
            query = query,
            onQueryChange = { newValue ->
                query = newValue
                sortedResidents = residents.sortedByFuzzyCriteria(
                    sortRoom,
                    sortName,
                    fuzzyEnabled,
                    query
                )
            },
            onSortClick = { showDialog = true },
            onVoiceClick = {
                showAudioPopup = true
            },
            title = profileTitle,
            showSearch = showSearch
        )

        // onApply closes the dialog, commits the pending keys and sorts again with the current
        // query. onDismiss commits nothing.
        if (showDialog) {
            SortDialog(
                sortRoom = pendingSortRoom,
                onRoomSortChange = { pendingSortRoom = it },
                sortName = pendingSortName,
                onNameSortChange = { pendingSortName = it },
                onApply = {
                    showDialog = false
                    sortRoom = pendingSortRoom
                    sortName = pendingSortName
                    sortedResidents = residents.sortedByFuzzyCriteria(
                        sortRoom,
                        sortName,
                        fuzzyEnabled,
                        query
                    )
                },
                onDismiss = {
                    showDialog = false
                    pendingSortRoom = sortRoom
                    pendingSortName = sortName
                }
            )
        }
        if (showAudioPopup) {
            val controller = AudioRecorderController()
            // onAudioReady hides the popup before the transcription starts. On success the result
            // is joined to the existing query with a space, so "dup" plus "ont" becomes "dup ont"
            // before cleanVoiceSearchQuery runs, and an empty query gives " ont". On error the
            // query and list stay unchanged, and only a log line and a long toast appear.
            AudioRecorderPopup(
                controller = controller,
                useLocalStt = true,
                onAudioReady = { base64Audio ->
                    showAudioPopup = false
                    GroovitRepository.transcribeWav(
                        fromSearch = true,
                        wavBase64 = base64Audio,
                        onSuccess = { result ->
                            Log.d("HealthCallDEV", "Transcription result : $result")
                            query = (query + " " + result).cleanVoiceSearchQuery()
                            sortedResidents = residents.sortedByFuzzyCriteria(
                                sortRoom,
                                sortName,
                                fuzzyEnabled,
                                query
                            )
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
                onCancel = { showAudioPopup = false }
            )
        }

        // Renders sortedResidents in its current order, with 16dp side padding and 4dp between
        // items.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            items(sortedResidents) { resident ->
                ResidentItem(resident)
            }
        }
    }
}




    /**
     * Both sections are optional and independent, so with an empty title and showSearch false the
     * header renders nothing. The text field passes every keystroke straight to onQueryChange, and
     * the field value is the query the parent holds.
     */
    @Composable
    private fun Header(
        query: String,
        onQueryChange: (String) -> Unit,
        onSortClick: () -> Unit,
        onVoiceClick: () -> Unit,
        title: String = "",
        showSearch: Boolean = true
    ){
        val context = LocalContext.current
        if(title.isNotEmpty()){
            // The avatar tap starts ProfileActivity from the composition's context, with no extras
            // in the Intent.
            HeaderWithProfile(
                title = title,
                onAvatarClick = {
                    // Open Profile screen
                    val intent = Intent(context, ProfileActivity::class.java)
                    context.startActivity(intent)
                },
            )
        }
        // The text field takes weight 1f, so it fills the width the fixed 42dp sort button leaves.
        if (showSearch){
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.background)
                    .padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Search field
                OutlinedTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = MaterialTheme.colorScheme.surface,
                        unfocusedContainerColor = MaterialTheme.colorScheme.surface,
                        focusedIndicatorColor = MaterialTheme.colorScheme.outline,
                        unfocusedIndicatorColor = MaterialTheme.colorScheme.outline,
                    ),
                    label = { Text("Rechercher") },
                    leadingIcon = {
                        Icon(
                            imageVector = Icons.Default.Search,
                            contentDescription = null
                        )
                    },
                    trailingIcon = {
                        IconButton(
                            onClick = { onVoiceClick() },
                            modifier = Modifier
                                .size(42.dp)
                                .padding(end = 8.dp)
                        ) {
                            // Color.Unspecified leaves the drawable's own colors untinted, and the
                            // sort icon below does the same.
                            Icon(
                                painter = painterResource(id = R.drawable.microphone),
                                contentDescription = "Microphone",
                                tint = Color.Unspecified,
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    },
                    singleLine = true,
                )

                // Sort button
                IconButton(
                    onClick = onSortClick,
                    modifier = Modifier.size(42.dp).padding(end = 16.dp, top = 6.dp)
                ) {
                    Icon(
                        painter = painterResource(id = R.drawable.filter_icon),
                        contentDescription = "Sort & Filter",
                        modifier = Modifier.fillMaxSize(),
                        tint = Color.Unspecified
                    )
                }
            }
        }


    }




/**
 * Stateless. It shows the keys it is given and reports each new choice as a key through the two
 * change callbacks. Only onApply or onDismiss decides whether the choice is kept.
 */
@Composable
fun SortDialog(
    sortRoom: String,
    onRoomSortChange: (String) -> Unit,
    sortName: String,
    onNameSortChange: (String) -> Unit,
    onApply: () -> Unit,
    onDismiss: () -> Unit
) {

    // Both dropdowns offer the same two localized values. A selected value that matches neither
    // option is shown without a matching entry. The labels are translated, while sortRoom and
    // sortName hold the keys sortedByFuzzyCriteria reads, so each choice goes back to its key.
    val keys = listOf("Ascendant", "Descendant")
    // Example: sortRoom "Descendant" gives keys.indexOf 1, so the dropdown shows the localized
    // descendant label. Picking the localized ascendant label gives index 0 in roomOptions, and
    // onRoomSortChange receives "Ascendant". The label order must match the order of keys.
    val roomOptions = listOf(stringResource(R.string.ascendant), stringResource(R.string.descendant))
    // Built the same way as roomOptions, so the same index mapping to keys holds for the name
    // dropdown.
    val nameOptions = listOf(stringResource(R.string.ascendant), stringResource(R.string.descendant))

    // onDismissRequest is wired to onDismiss, so tapping outside the dialog or pressing back
    // reverts the pending choices just like the cancel button.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Trier") },
        text = {
            HealthcallTheme {
                Column(
                    modifier = Modifier,
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // Room section
                    Text(stringResource(R.string.sort_by_room))
                    Spacer(Modifier.height(8.dp))
                    // A sortRoom that is not in keys gives index -1, and getOrElse then shows the
                    // raw string as the selected value.
                    GenericDropdown(
                        label = stringResource(R.string.room_label),
                        options = roomOptions,
                        selected = roomOptions.getOrElse(keys.indexOf(sortRoom)) { sortRoom },
                        onSelectedChange = { onRoomSortChange(keys[roomOptions.indexOf(it)]) }
                    )

                    Spacer(Modifier.height(16.dp))

                    // Name section
                    Text(stringResource(R.string.sort_by_name))
                    Spacer(Modifier.height(8.dp))
                    GenericDropdown(
                        label = stringResource(R.string.name_label),
                        options = nameOptions,
                        selected = nameOptions.getOrElse(keys.indexOf(sortName)) { sortName },
                        onSelectedChange = { onNameSortChange(keys[nameOptions.indexOf(it)]) }
                    )

                    Spacer(Modifier.height(16.dp))

                }
            }
        },

        confirmButton = {
            HealthcallTheme {
                // Calls onApply, where the parent closes the dialog and commits the pending keys.
                TextButton(onClick = onApply) {
                    Text("Appliquer")
                }
            }
        },
        dismissButton = {
            HealthcallTheme {
                // Calls the same onDismiss as a tap outside, so both ways of closing behave the
                // same.
                TextButton(onClick = onDismiss) {
                    Text("Annuler")
                }
            }
        },
    )
}

/**
 * Uses the defaults, so the search row shows, and the empty title leaves out the profile header.
 */
@Preview
@Composable
fun PreviewResidentsList() {
    ResidentsListView(
        residents = residentsTest,
    )
}

@Preview
@Composable
fun PreviewSortDialog() {
        // "sortRoom" and "sortName" match neither key, so both dropdowns show these raw strings
        // through the getOrElse fallback. The callbacks ignore any selection.
        SortDialog(
            sortRoom = "sortRoom",
            onRoomSortChange = { new -> },
            sortName = "sortName",
            onNameSortChange = { new -> },
            onApply = {},
            onDismiss = {}


        )
}
