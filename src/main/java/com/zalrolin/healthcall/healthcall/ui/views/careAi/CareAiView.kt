/*
 * Runs a chat screen with an assistant service, with voice dictation and optional spoken replies.
 * Text typed or transcribed into inputText goes through onSend to GroovitApiClient.postCareAI, and
 * the reply is added to messages. If auto speech is on, requestAndPlayTts fetches audio bytes and
 * playAudio writes them to a temp file and plays them with MediaPlayer. The mediaPlayer and
 * currentAudioFile states are shared by the three private helpers, and releaseMediaPlayer clears
 * both. Shared preference keys "conversationExists", "lastTranscription" and "ttsAutoEnabled"
 * carry state between launches and between the deep-link, recording and send paths.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.util.Log
import android.widget.Toast

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext

import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.views.profile.ProfileActivity
import com.zalrolin.healthcall.healthcall.utils.AudioFileHelper
import com.zalrolin.healthcall.healthcall.utils.RecorderBridge

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * One minute of continuous recording before the auto-stop effect below ends it.
 */
private const val AUTO_STOP_TIMEOUT_MS = 60000L

@Composable
fun CareAiView(maxTurns: Int = 10, startMode: String? = null, startText: String? = null, onStartPayloadConsumed: () -> Unit = {} ) {
    val messages = remember { mutableStateOf<List<ChatMessage>>(emptyList()) }
    val inputText = remember { mutableStateOf("") }
    val isRecording = remember { mutableStateOf(false) }
    val isNewConversation = remember { mutableStateOf(true) }
    val showRecorder = remember { mutableStateOf(false) }
    val isSending = remember { mutableStateOf(false) }
    val showSettings = remember { mutableStateOf(false) }
    val user = UserManager.getUser()
    val context = LocalContext.current
    // The elvis fallback turns a null read from preferences into false, so auto speech starts off.
    val ttsAutoEnabled = remember { mutableStateOf(SharedPreferenceHelper.getBoolean("ttsAutoEnabled", false) ?: false) }
    // The player and its temp file are tracked as a pair, so any release can also delete the file
    // being played.
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    val currentAudioFile = remember { mutableStateOf<File?>(null) }
    val isTtsLoading = remember { mutableStateOf(false) }

    // Keyed on both start values, so it runs again whenever either changes. The mode is
    // lowercased, so "START" and "start" behave the same.
    LaunchedEffect(startMode, startText) {
        when (startMode?.lowercase()) {
            "start" -> {
                Log.d("CareAiView", "DeepLink mode=start")
                // Clearing the stored transcription first means a later "show" link cannot pick up
                // text from an earlier dictation.
                SharedPreferenceHelper.saveString("lastTranscription", "")
                inputText.value = ""
                showRecorder.value = true
                isRecording.value = true
                RecorderBridge.updateRecordingState(context, true)
                onStartPayloadConsumed()
            }

            "show" -> {
                // An explicit startText takes priority over the stored transcription. A blank
                // result leaves the current input unchanged.
                val value = startText ?: SharedPreferenceHelper.getString("lastTranscription", "").orEmpty()
                Log.d("CareAiView", "DeepLink mode=show, last='$value'")
                if (value.isNotBlank()) inputText.value = value
                isRecording.value = false
                showRecorder.value = false
                RecorderBridge.updateRecordingState(context, false)
                onStartPayloadConsumed()
            }

            else -> {
                Log.d("CareAiView", "DeepLink mode=none")
                // A null or unknown mode only prefills the input, and only with non-blank text.
                if (!startText.isNullOrBlank()) inputText.value = startText
                onStartPayloadConsumed()
            }
        }
    }
    fun openSettings() { showSettings.value = true }
    val scope = rememberCoroutineScope()
    // Stops playback and deletes the temp audio file when the screen leaves composition.
    DisposableEffect(Unit) { onDispose { releaseMediaPlayer(mediaPlayer, currentAudioFile, deleteFile = true) } }


    // --- Logique métier ---
    val conversationExists = SharedPreferenceHelper.getBoolean("conversationExists", false)
    // Read again on every recomposition. A stored true marks the conversation as existing, which
    // enables the history load below and sends isNew as false with the next message.
    isNewConversation.value = !conversationExists!!

    // Keyed on user, so history is fetched again when the user object changes. Nothing is fetched
    // for a new conversation.
    LaunchedEffect(user) {
        if (user != null && !isNewConversation.value) {
            GroovitApiClient.getCareAI(
                smartphoneUUID = user.deviceId,
                clientNumber = user.clientNumber,
                code = user.code,
                onSuccess = { responseString ->
                    try {
                        // Expects a JSON array of objects with role and content. Any parse failure
                        // is only logged, and the current messages stay as they are.
                        val array = JSONArray(responseString)
                        val newMessages = ArrayList<ChatMessage>()
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            val role = obj.getString("role")
                            // Only "user" and "assistant" entries become bubbles, so entries with
                            // any other role are skipped.
                            if (role == "user") {
                                val userContent = obj.getString("content")
                                // optString already returns an empty string for a missing key, so
                                // a message without a timestamp shows no time.
                                val userTime = obj.optString("timestamp") ?: ""
                                newMessages.add(
                                    ChatMessage(
                                        ChatContent.TextMessage(userContent),
                                        true,
                                        userTime
                                    )
                                )
                            } else if (role == "assistant") {
                                val assistantContent = obj.getString("content")
                                val assistantTime = obj.optString("timestamp") ?: ""
                                newMessages.add(
                                    ChatMessage(
                                        ChatContent.TextMessage(assistantContent),
                                        false,
                                        assistantTime
                                    )
                                )
                            }
                        }
                        // Replaces the whole list rather than appending, so the server history
                        // becomes the conversation shown.
                        messages.value = newMessages
                    } catch (e: Exception) {
                        Log.e("CareAiView", "Parsing error: ${e.message}")
                    }
                },
                onError = { error -> Log.e("CareAiView", "GET Error: $error") }
            )
        }
    }


    // Deep-link "show" : si aucune transcription n'est encore disponible,
    // on réessaie quelques secondes pour la récupérer depuis les prefs.
    LaunchedEffect(startMode) {
        // This retry applies only to the "show" mode.
        if (startMode?.lowercase() != "show") return@LaunchedEffect
        // Skips polling when the link carried text or the first effect already filled the input.
        if (!startText.isNullOrBlank() || inputText.value.isNotBlank()) return@LaunchedEffect

        // 20 tries at 250 ms each poll for about five seconds. The first non-blank value found
        // ends the effect.
        repeat(20) { attempt ->
            val persisted = SharedPreferenceHelper.getString("lastTranscription", "").orEmpty()
            if (persisted.isNotBlank()) {
                Log.d("CareAiView", "Late transcription picked (#$attempt): '$persisted'")
                inputText.value = persisted
                return@LaunchedEffect
            }
            delay(250)
        }
        Log.d("CareAiView", "No late transcription found within retry window")
    }


    // Counts only user messages. For example, maxTurns 10 with 3 user messages gives 7. Once it
    // reaches zero or below, onSend does nothing.
    val remaining = maxTurns - messages.value.count { it.isFromUser }

    // The isSending guard stops a second post while one is still pending. A blank input or a
    // missing user also blocks sending.
    val onSend: () -> Unit = {
        if (inputText.value.isNotBlank() && remaining > 0 && user != null && !isSending.value) {
            // Local wall-clock time such as "14:05". Only hours and minutes are kept, with no
            // date.
            val currentTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
            // The user's bubble is shown at once, before the server answers.
            messages.value = messages.value + ChatMessage(ChatContent.TextMessage(inputText.value), true, currentTime)
            isSending.value = true
            // Captured now because the input is cleared just after the request is launched, before
            // any reply comes back.
            val messageText = inputText.value
            GroovitApiClient.postCareAI(
                smartphoneUUID = user.deviceId,
                clientNumber = user.clientNumber,
                message = messageText,
                code = user.code,
                isNew = isNewConversation.value,
                onSuccess = { responseString ->
                    val replyTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                    try {
                        val array = JSONArray(responseString)
                        var assistantContent = ""
                        // The loop overwrites the value each time, so only the last assistant
                        // entry is kept. For [user, assistant A, assistant B], the result is B.
                        for (i in 0 until array.length()) {
                            val obj = array.getJSONObject(i)
                            if (obj.getString("role") == "assistant") assistantContent = obj.getString("content")
                        }
                        // An empty reply adds no bubble, but the conversation is still marked as
                        // existing below.
                        if (assistantContent.isNotEmpty()) {
                            messages.value = messages.value + ChatMessage(
                                ChatContent.TextMessage(assistantContent),
                                false,
                                replyTime
                            )
                            // Auto speech reads only the new reply, and only when the setting is
                            // on at the moment the reply arrives.
                            if (ttsAutoEnabled.value) {
                                requestAndPlayTts(
                                    mediaPlayer = mediaPlayer,
                                    currentAudioFile = currentAudioFile,
                                    isTtsLoading = isTtsLoading,
                                    scope = scope,
                                    context = context,
                                    deviceId = user.deviceId,
                                    text = assistantContent
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // A malformed reply is shown to the user as an assistant bubble holding
                        // the error text.
                        messages.value += ChatMessage(ChatContent.TextMessage("Parsing error: ${e.message}"), false, replyTime)
                    }
                    isNewConversation.value = false
                    SharedPreferenceHelper.saveBoolean("conversationExists", true)
                    isSending.value = false
                },
                onError = { errorMsg ->
                    val time = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date())
                    messages.value = messages.value + ChatMessage(ChatContent.TextMessage("Error: $errorMsg"), false, time)
                    isSending.value = false
                }
            )
            // Runs right after the request is launched, not when it completes. It clears both the
            // field and the stored transcription so the "show" path cannot restore text that was
            // already sent.
            inputText.value = ""
            SharedPreferenceHelper.saveString("lastTranscription", "")
        }
    }

    // Clears the stored transcription, then opens the recorder and reports the recording state to
    // RecorderBridge.
    val onStartRecording: () -> Unit = {
        SharedPreferenceHelper.saveString("lastTranscription", "")
        showRecorder.value = true
        isRecording.value = true
        RecorderBridge.updateRecordingState(context, true)
    }
    val onStopRecording: () -> Unit = {
        showRecorder.value = false
        isRecording.value = false
        RecorderBridge.updateRecordingState(context, false)
    }

    // Receives the recorded WAV as base64. The recording UI is closed before the transcription
    // request, so the recorder hides even if the request fails.
    val onTranscribed: (String) -> Unit = { wavBase64 ->
        // On ferme le state d'enregistrement tout de suite côté UI.
        showRecorder.value = false
        isRecording.value = false
        RecorderBridge.updateRecordingState(context, false)
        GroovitRepository.transcribeWav(wavBase64,
            onSuccess = { result ->
                // append au texte existant (utile si tu dictes plusieurs fois)
                inputText.value = (inputText.value + " " + result).trim()
                // on pose dans les prefs
                Log.d("CareAiView", "Saving transcription: ${inputText.value}")
                SharedPreferenceHelper.saveString("lastTranscription", inputText.value)
            },
            onError = {
                Log.e("CareAiView", "Transcription error: $it")
                Toast.makeText(context, "Transcription error", Toast.LENGTH_LONG).show()
            }
        )
    }

    // Keyed on both flags, so any change cancels a pending wait and starts the effect again. It
    // waits only while the recorder is shown and recording.
    LaunchedEffect(showRecorder.value, isRecording.value) {
        if (!showRecorder.value || !isRecording.value) return@LaunchedEffect

        delay(AUTO_STOP_TIMEOUT_MS)
        // Checks both flags again after the wait, before stopping the recorder.
        if (!showRecorder.value || !isRecording.value) return@LaunchedEffect

        // The stop function comes from RecorderBridge. When it is null, only the UI and bridge
        // state are reset.
        val stopFunc = RecorderBridge.stopAndDumpWav
        if (stopFunc == null) {
            Log.w("CareAiView", "Auto-stop triggered but recorder bridge was null")
            showRecorder.value = false
            isRecording.value = false
            RecorderBridge.updateRecordingState(context, false)
            return@LaunchedEffect
        }

        Log.d("CareAiView", "Auto-stop triggered after $AUTO_STOP_TIMEOUT_MS ms")
        // The first callback gets the WAV payload and sends it through the normal transcription
        // path. The second gets a failure with a message and closes the recording state.
        stopFunc.run(
            { onTranscribed(it) },
            {
                Log.e("CareAiView", "Auto-stop failed: ${it.message}")
                showRecorder.value = false
                isRecording.value = false
                RecorderBridge.updateRecordingState(context, false)
            }
        )
    }

    // Resetting both preference keys means the next post is sent with isNew true, and no history
    // is fetched on the next visit.
    val onNewConversation: () -> Unit = {
        messages.value = emptyList()
        isNewConversation.value = true
        SharedPreferenceHelper.saveBoolean("conversationExists", false)
        SharedPreferenceHelper.saveString("lastTranscription", "")
    }
    val onOpenProfile: () -> Unit = { context.startActivity(Intent(context, ProfileActivity::class.java)) }
    // Plays the given message text as speech. It does nothing while no user is loaded.
    val onReplay: (String) -> Unit = { text ->
        user?.let { currentUser ->
            requestAndPlayTts(
                mediaPlayer = mediaPlayer,
                currentAudioFile = currentAudioFile,
                isTtsLoading = isTtsLoading,
                scope = scope,
                context = context,
                deviceId = currentUser.deviceId,
                text = text
            )
        }
    }

    // All state is passed to CareAiContent as plain values, and all changes come back through
    // these callbacks.
    CareAiContent(
        messages = messages.value,
        inputText = inputText.value,
        isSending = isSending.value,
        isRecording = isRecording.value,
        chatRemaining = remaining,
        chatNew = isNewConversation.value,
        showRecorder = showRecorder.value,
        onInputChange = { inputText.value = it },
        onSend = onSend,
        onStartRecording = onStartRecording,
        onRecorderTranscribed = onTranscribed,
        onStopRecording = onStopRecording,
        onNewConversation = onNewConversation,
        onOpenProfile = onOpenProfile,
        onOpenSettings = ::openSettings,
        onRequestSpeech = onReplay
    )

    // The toggle is saved to preferences at once, so the choice survives a restart and is read
    // back when the screen opens.
    if (showSettings.value) {
        SettingsDialog(
            checked = ttsAutoEnabled.value,
            onTtsAutoEnabledChange = {
                ttsAutoEnabled.value = it
                SharedPreferenceHelper.saveBoolean("ttsAutoEnabled", it)
            },
            onDismiss = { showSettings.value = false }
        )
    }
}

/**
 * Écrit les octets audio dans un fichier temporaire (thread IO),
 * puis le lit avec MediaPlayer sur le thread principal.
 */
private fun playAudio(
    scope: CoroutineScope,
    context: Context,
    mediaPlayer: MutableState<MediaPlayer?>,
    currentAudioFile: MutableState<File?>,
    bytes: ByteArray
) {
    // On bascule sur IO pour gérer l’écriture disque
    scope.launch(Dispatchers.IO) {
        // 1) Crée un fichier temporaire
        val tempFile = AudioFileHelper.writeTempAudioFile(context, bytes)
        // A null file means the write failed. Only a toast is shown, and no player is created.
        if (tempFile == null) {
            // échec d'écriture
            Log.e("CareAiView", "Erreur écriture audio (tempFile=null)")
            withContext(Dispatchers.Main) {
                Toast.makeText(context, "Impossible de préparer l'audio", Toast.LENGTH_SHORT).show()
            }
            return@launch
        }
        // 2) Prépare et joue sur le thread principal
        withContext(Dispatchers.Main) {
            // release player précédent si encore vivant
            releaseMediaPlayer(
                mediaPlayer = mediaPlayer,
                currentAudioFile = currentAudioFile,
                deleteFile = true
            )
            // sauvegarde le nouveau fichier pour pouvoir le supprimer ensuite
            currentAudioFile.value = tempFile
            // A new player is created for each playback. The previous one has already been
            // released just above.
            val player = MediaPlayer()
            // The player is published before setDataSource so releaseMediaPlayer can reach it. It
            // is released and set back to null if setDataSource fails.
            mediaPlayer.value = player
            try {
                // A failed setDataSource deletes the file, releases the player and clears the
                // player state before returning.
                player.setDataSource(tempFile.absolutePath)
            } catch (e: IOException) {
                Log.e("CareAiView", "Erreur setDataSource", e)
                tempFile.delete()
                player.release()
                mediaPlayer.value = null
                Toast.makeText(context, "Impossible de lire l'audio", Toast.LENGTH_SHORT).show()
                return@withContext
            }
            // Playback starts only after the asynchronous prepare finishes.
            player.setOnPreparedListener {
                it.start()
            }
            // When playback finishes, the player is released, the file is deleted, and both states
            // are set to null.
            player.setOnCompletionListener { mp ->
                mp.reset()
                mp.release()
                mediaPlayer.value = null
                currentAudioFile.value?.delete()
                currentAudioFile.value = null
            }
            // Cleans up the same way as on completion. Returning true marks the error as handled,
            // so MediaPlayer does not also call the completion listener.
            player.setOnErrorListener { mp, what, extra ->
                mp.reset()
                mp.release()
                mediaPlayer.value = null
                currentAudioFile.value?.delete()
                currentAudioFile.value = null
                Toast.makeText(context, "Erreur lecture audio", Toast.LENGTH_SHORT).show()
                Log.e("CareAiView", "MediaPlayer error: what=$what, extra=$extra")
                true
            }
            try {
                // If this throws, the player and temp file are released and cleared, just as in
                // the listeners.
                player.prepareAsync()
            } catch (ex: IOException) {
                Log.e("CareAiView", "Erreur prepareAsync", ex)
                // clean
                player.reset()
                player.release()
                mediaPlayer.value = null
                currentAudioFile.value?.delete()
                currentAudioFile.value = null
                Toast.makeText(context, "Impossible de lire l'audio", Toast.LENGTH_SHORT).show()
            }
        }
    }
}

private fun requestAndPlayTts(
    mediaPlayer: MutableState<MediaPlayer?>,
    currentAudioFile: MutableState<File?>,
    isTtsLoading: MutableState<Boolean>,
    scope: CoroutineScope,
    context: Context,
    deviceId: String,
    text: String
) {
    // Blank text returns before any release, so audio that is already playing keeps going.
    if (text.isBlank()) return
    // Arrêt explicite du player et suppression si déjà utilisé
    releaseMediaPlayer(mediaPlayer, currentAudioFile, deleteFile = true)
    // Stays true until the speech request calls back, whether it succeeds or fails.
    isTtsLoading.value = true
    // The bytes go to playAudio, which does the file write on the IO dispatcher and the player
    // setup on the main dispatcher.
    GroovitApiClient.fetchCareAiSpeech(
        uuid = deviceId,
        text = text,
        onSuccess = { bytes ->
            isTtsLoading.value = false
            playAudio(scope, context, mediaPlayer, currentAudioFile, bytes)
        },
        onError = { error ->
            isTtsLoading.value = false
            Toast.makeText(context, error, Toast.LENGTH_SHORT).show()
        }
    )
}

/**
 * Every call in this file passes deleteFile true. With the default false, the file and its state
 * are kept.
 */
private fun releaseMediaPlayer(
    mediaPlayer: MutableState<MediaPlayer?>,
    currentAudioFile: MutableState<File?>,
    deleteFile: Boolean = false
) {
    mediaPlayer.value?.apply {
        // Listeners are removed first so the completion and error handlers, which release and
        // delete too, do not run again for this player.
        setOnCompletionListener(null)
        setOnErrorListener(null)
        try {
            // stop throws IllegalStateException in states such as idle. It is swallowed so reset
            // and release still run.
            stop()
        } catch (_: IllegalStateException) {
            // ignore
        }
        reset()
        release()
    }
    // Cleared even when no player was held, so the state is always null after this call.
    mediaPlayer.value = null
    if (deleteFile) {
        currentAudioFile.value?.delete()
        currentAudioFile.value = null
    }
}
