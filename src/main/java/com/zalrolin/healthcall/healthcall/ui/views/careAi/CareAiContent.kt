/*
 * Lays out the assistant chat screen from the state it is given and sends every user action back
 * through its callbacks. Its only own state is the list's scroll position and a remembered
 * recorder controller. chatRemaining gates the text field, mic and send. isSending and isRecording
 * each disable their own button. showRecorder overlays AudioRecorderPopup, whose audio result goes
 * to onRecorderTranscribed and whose cancel goes to onStopRecording.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.ui.components.HeaderWithProfile
import unnamed.AudioRecorderPopup

/**
 * Écran de Care AI sans état : l'en-tête, le nombre de questions restantes avec les réglages et la
 * nouvelle conversation, les messages (un appui sur la lecture d'une réponse la fait dire), puis
 * la saisie avec la dictée et l'envoi. Sans question restante, la saisie est bloquée. La fenêtre
 * d'enregistrement s'affiche tant que showRecorder est vrai.
 */
@Composable
fun CareAiContent(
    messages: List<ChatMessage>,
    inputText: String,
    isSending: Boolean,
    isRecording: Boolean,
    chatRemaining: Int,
    chatNew: Boolean,
    showRecorder: Boolean,
    onInputChange: (String) -> Unit,
    onSend: () -> Unit,
    onStartRecording: () -> Unit,
    onRecorderTranscribed: (String) -> Unit,
    onStopRecording: () -> Unit,
    onNewConversation: () -> Unit,
    onOpenProfile: () -> Unit,
    onOpenSettings: () -> Unit,
    onRequestSpeech: (String) -> Unit
) {
    // Zero or a negative count makes this false, which disables the text field, the mic and send
    // together.
    val canAsk = chatRemaining > 0
    val listState = rememberLazyListState()
    // La liste suit le dernier message.
    LaunchedEffect(messages.size) {
        // Keyed on the size, so it scrolls when a message is added or removed, not when one
        // changes in place. An empty list is skipped because lastIndex would be -1.
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    Column(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surface)) {
        HeaderWithProfile(title = stringResource(R.string.care_ai_title), onAvatarClick = onOpenProfile)
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // coerceAtLeast(0) shows 0 rather than a negative count. The text takes the error
            // colour once no question is left.
            Text(
                text = stringResource(R.string.questions_remaining, chatRemaining.coerceAtLeast(0)),
                modifier = Modifier.weight(1f),
                color = if (canAsk) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error
            )
            IconButton(onClick = onOpenSettings) {
                Icon(Icons.Default.Settings, contentDescription = stringResource(R.string.settings))
            }
            // Disabled while chatNew is true, so a conversation that is already new cannot be
            // restarted.
            TextButton(onClick = onNewConversation, enabled = !chatNew) {
                Text(stringResource(R.string.new_conversation))
            }
        }
        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            items(messages) { message -> ChatBubble(message = message, onMessageClick = onRequestSpeech) }
        }
        // Appears between the messages and the input only while isSending is true.
        if (isSending) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = inputText,
                onValueChange = onInputChange,
                modifier = Modifier.weight(1f),
                enabled = canAsk,
                placeholder = { Text(stringResource(R.string.placeholder_input)) }
            )
            // Disabled during recording so a second start cannot be requested. In this view
            // onStopRecording is reached only through the popup's cancel.
            IconButton(onClick = onStartRecording, enabled = canAsk && !isRecording) {
                // Le micro passe en rouge pendant l'enregistrement.
                Icon(
                    painter = painterResource(R.drawable.microphone),
                    contentDescription = stringResource(R.string.record_voice),
                    modifier = Modifier.size(28.dp),
                    tint = if (isRecording) MaterialTheme.colorScheme.error else Color.Unspecified
                )
            }
            // Send needs questions left, no send in flight and non-blank text. Text made only of
            // whitespace keeps it disabled.
            IconButton(onClick = onSend, enabled = canAsk && !isSending && inputText.isNotBlank()) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.send))
            }
        }
    }

    if (showRecorder) {
        // remember keeps one controller across recompositions while the popup is shown. When
        // showRecorder turns false that instance is dropped, and the next showing creates a new
        // one. Every recording here passes useLocalStt = false.
        AudioRecorderPopup(
            controller = remember { AudioRecorderController() },
            useLocalStt = false,
            onAudioReady = onRecorderTranscribed,
            onCancel = onStopRecording
        )
    }
}
