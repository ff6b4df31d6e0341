/*
 * Draws the roadmap screen: an optional title and a search row, then a spinner, an error panel, an
 * empty message or the resident list, chosen from the view model's state. The residents argument
 * only seeds the model. The model's residents flow is what gets filtered and drawn, while its
 * loading and error flows choose the panel. Search text, the two sort orders and the delayed-only
 * flag live in this composable and feed sortedByFuzzyCriteria on every recomposition. The sort
 * dialog and the voice popup are conditional blocks, so their remembered state exists only while
 * they are shown.
 */
package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.sortedByFuzzyCriteria
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.components.ResidentCard
import com.zalrolin.healthcall.healthcall.ui.views.careAi.AudioRecorderController
import com.zalrolin.healthcall.healthcall.utils.extensions.cleanVoiceSearchQuery
import unnamed.AudioRecorderPopup

/**
 * Feuille de route : les résidents ayant des soins ou des tâches, tenus à jour par
 * RoadmapListViewModel (résidents reçus d'abord, puis /mob/residentsbycare toutes les 10 s).
 * Recherche, tri et filtre des retards ne changent que l'affichage ; un appui sur une carte ouvre
 * l'écran d'action du résident. streamType est un titre affiché au-dessus de la recherche,
 * voiceMessage ajoute la recherche vocale, failureType force l'écran d'erreur (aperçus).
 */
@Composable
fun RoadmapListView(
    residents: List<Resident>,
    streamType: String = "",
    voiceMessage: Boolean = false,
    failureType: String? = null,
    model: RoadmapListViewModel = viewModel(),
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Collecting the flows as state makes every emission recompose the screen, so shown can be
    // replaced by a refresh at any time.
    val shown by model.residents.collectAsState()
    val isLoading by model.isLoading.collectAsState()
    val error by model.error.collectAsState()

    // These five values use remember rather than rememberSaveable, so they survive recomposition
    // but reset when the screen is recreated, for example on a configuration change.
    var query by remember { mutableStateOf("") }
    var sortRoom by remember { mutableStateOf("Ascendant") }
    var sortName by remember { mutableStateOf("Ascendant") }
    var onlyDelayed by remember { mutableStateOf(false) }
    var showSortDialog by remember { mutableStateOf(false) }

    // Les résidents reçus s'affichent avant la première réponse du serveur ; rien à libérer.
    DisposableEffect(residents) {
        // The effect is keyed on residents, so a new list that is not equal to the previous one
        // seeds the model again; an equal list does not rerun it.
        model.setInitialResidents(residents)
        onDispose { }
    }

    // Relance l'auto-rafraîchissement à chaque reprise ; l'observateur et l'auto-rafraîchissement
    // s'arrêtent ensemble quand l'écran quitte la composition.
    DisposableEffect(lifecycleOwner) {
        // Only ON_RESUME is handled; pausing leaves the refresh running, and in this code only
        // disposal calls stopAutoRefresh.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.startAutoRefresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            model.stopAutoRefresh()
        }
    }

    // La dictée passe par l'enregistreur de l'appli et /mob/transcription, comme dans ResidentsListView.
    var showAudioPopup by remember { mutableStateOf(false) }
    if (showAudioPopup) {
        // The controller is remembered inside this conditional block, so each opening builds a new
        // one and closing drops it. A transcription is appended to the current query after a
        // space, and the joined text is passed through cleanVoiceSearchQuery. A transcription
        // failure is only logged and leaves the query unchanged.
        AudioRecorderPopup(
            controller = remember { AudioRecorderController() },
            useLocalStt = true,
            onAudioReady = { base64Audio ->
                showAudioPopup = false
                GroovitRepository.transcribeWav(fromSearch = true, wavBase64 = base64Audio,
                    onSuccess = { result -> query = (query + " " + result).cleanVoiceSearchQuery() },
                    onError = { error -> Log.e("HealthCallDEV", "Error transcribing audio : $error") })
            },
            onCancel = { showAudioPopup = false }
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // A blank streamType, including the empty default, draws no title, so the search row sits
        // at the top.
        if (streamType.isNotBlank()) {
            Text(streamType, modifier = Modifier.padding(horizontal = 16.dp), style = MaterialTheme.typography.titleLarge)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field takes the width left in the row through weight(1f), after the sort button
            // has been measured at its own size.
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.weight(1f),
                label = RoadmapListContent.searchLabel,
                leadingIcon = RoadmapListContent.searchIcon,
                trailingIcon = if (voiceMessage) {
                    {
                        IconButton(onClick = { showAudioPopup = true }, content = RoadmapListContent.micIcon)
                    }
                } else null,
                singleLine = true,
            )
            IconButton(onClick = { showSortDialog = true }, content = RoadmapListContent.sortIcon)
        }

        // Recomputed on every recomposition from the model's list. If shown holds three residents
        // and the query matches none of them, list is empty while shown is not, which leads to the
        // empty-state branch rather than the error one.
        val list = shown.sortedByFuzzyCriteria(sortRoom, sortName, onlyDelayed, query)
        // A non-null failureType overrides the model's error, so previews can force the error
        // panel without a failed request.
        val failure = failureType ?: error
        // Branch order matters: while loading with nothing shown, the spinner wins even if an
        // error is set. An error is drawn only when shown is empty, so an error set while shown
        // still holds residents leaves the list on screen.
        when {
            shown.isEmpty() && isLoading -> CircularProgressIndicator(modifier = Modifier.padding(32.dp).align(Alignment.CenterHorizontally))
            // Un échec du rafraîchissement vide la liste : l'erreur et un bouton pour réessayer.
            shown.isEmpty() && failure != null -> Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(stringResource(R.string.load_error_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.load_error_subtitle))
                // This panel goes away once shown is non-empty, once the error becomes null, or
                // once loading starts with shown still empty.
                Button(onClick = { model.manualRefresh() }, content = RoadmapListContent.retryButtonText)
            }
            // Reached when residents exist but the query or the delayed-only flag removes all of
            // them, or when shown is empty with no load and no failure.
            list.isEmpty() -> Column(
                modifier = Modifier.fillMaxWidth().padding(32.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(stringResource(R.string.empty_state_title), style = MaterialTheme.typography.titleMedium)
                Text(stringResource(R.string.empty_state_subtitle))
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
            ) {
                // Draws each resident as a ResidentCard, which opens ActionActivity when tapped.
                items(list) { resident ->
                    Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        ResidentCard(resident, false, false)
                    }
                }
            }
        }
    }

    // This block leaves composition when the dialog closes, so the pending values below are
    // forgotten and are seeded again from the committed values each time the dialog opens.
    if (showSortDialog) {
        // The dialog edits copies; Apply commits them, Cancel leaves the shown order untouched.
        var pendingRoom by remember { mutableStateOf(sortRoom) }
        var pendingName by remember { mutableStateOf(sortName) }
        var pendingDelayed by remember { mutableStateOf(onlyDelayed) }
        AlertDialog(
            onDismissRequest = { showSortDialog = false },
            title = RoadmapListContent.sortOptionsTitle,
            text = {
                Column {
                    SortChoice(stringResource(R.string.sort_by_room), pendingRoom) { pendingRoom = it }
                    SortChoice(stringResource(R.string.sort_by_name), pendingName) { pendingName = it }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = pendingDelayed, onCheckedChange = { pendingDelayed = it })
                        Text(stringResource(R.string.filter_only_delayed))
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    sortRoom = pendingRoom
                    sortName = pendingName
                    onlyDelayed = pendingDelayed
                    showSortDialog = false
                }, content = RoadmapListContent.applyButtonText)
            },
            dismissButton = { TextButton(onClick = { showSortDialog = false }, content = RoadmapListContent.cancelButtonText) },
        )
    }
}

// One ascending/descending choice; the values are the keys sortedByFuzzyCriteria reads.
@Composable
private fun SortChoice(title: String, selected: String, onSelect: (String) -> Unit) {
    Text(title, style = MaterialTheme.typography.titleSmall)
    // The radio values are the raw strings stored in sortRoom and sortName, while the labels come
    // from resources, so translating a label never changes the stored key.
    listOf("Ascendant" to R.string.ascendant, "Descendant" to R.string.descendant).forEach { (value, label) ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Selection is plain string equality, so a selected value that matches neither key
            // leaves both radios off.
            RadioButton(selected = selected == value, onClick = { onSelect(value) })
            Text(stringResource(label))
        }
    }
}
