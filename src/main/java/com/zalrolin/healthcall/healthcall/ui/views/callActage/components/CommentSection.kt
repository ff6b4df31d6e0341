/*
 * Implements a comment input with optional voice dictation and camera capture. The recorder state
 * drives the microphone button: the first tap starts a WavRecorder, after a RECORD_AUDIO check or
 * request. The second tap stops it and hands the base64 WAV to onAudioReceived. The camera button
 * follows the same check-then-request path. It creates a file through AppUtils, passes that file's
 * FileProvider URI to TakePicture, and returns the file only on success. WavRecorder fills a PCM
 * buffer on a worker thread and adds the 44-byte header in stop().
 */
package com.zalrolin.healthcall.healthcall.ui.views.callActage.components

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.utils.AppUtils
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.concurrent.thread

/**
 * Zone de commentaire partagée (actage, soins, techs, tablette) : le champ texte, la dictée (le WAV
 * enregistré part en base64 vers onAudioReceived) et la photo prise à l'appareil (le fichier part
 * vers onPhotoReceived). Chaque appelant envoie lui-même l'audio ou la photo au serveur.
 */
@Composable
fun CommentSection(
    modifier: Modifier? = null,
    comment: String,
    needsComment: Boolean = false,
    isPhotoMandatory: Boolean = false,
    isCommentDisabled: Boolean = false,
    isPhotoDisabled: Boolean = false,
    onCommentChange: (String) -> Unit,
    onAudioReceived: (String) -> Unit,
    onPhotoReceived: (File) -> Unit,
    showCameraButton: Boolean = true,
    audio: Boolean = true
) {
    val context = LocalContext.current
    // Null means idle. A non-null recorder is both the live session and the signal that turns the
    // mic red and shows the recording notice.
    var recorder by remember { mutableStateOf<WavRecorder?>(null) }
    // Un enregistrement encore ouvert quand la section quitte l'écran est arrêté sans être envoyé.
    DisposableEffect(Unit) { onDispose { recorder?.stop() } }
    // Called both after the direct permission check and from the permission callback, so both
    // paths store the new recorder the same way.
    val startRecording = { recorder = WavRecorder().also { it.start() } }
    // When the permission is granted, recording starts at once, with no second tap needed.
    val micPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) startRecording()
        else Toast.makeText(context, R.string.record_audio_permission_denied, Toast.LENGTH_LONG).show()
    }

    // Le fichier de la photo est créé au moment de la prise, et rendu seulement si l'appareil l'a rempli.
    var photoFile by remember { mutableStateOf<File?>(null) }
    // TakePicture only reports a Boolean. The length check also drops a file that was created but
    // left empty. photoFile is read here, so openCamera must set it before it launches.
    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        photoFile?.takeIf { success && it.length() > 0 }?.let(onPhotoReceived)
    }
    // getUriForFile throws when no FileProvider is registered under packageName + ".provider", so
    // the authority string must match the app's provider.
    val openCamera = {
        val file = AppUtils.createImageFile(context).also { photoFile = it }
        takePicture.launch(FileProvider.getUriForFile(context, "${context.packageName}.provider", file))
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera()
        else Toast.makeText(context, R.string.camera_permission_blocked_message, Toast.LENGTH_LONG).show()
    }

    // A null modifier falls back to the empty Modifier.
    Column(modifier = modifier ?: Modifier, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Disabling comments hides both the text field and the mic button. The camera button
        // depends only on its own two flags.
        if (!isCommentDisabled) {
            OutlinedTextField(
                value = comment,
                onValueChange = onCommentChange,
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(if (needsComment) R.string.comment_label_mandatory else R.string.comment_label_optional)) },
                placeholder = { Text(stringResource(R.string.comment_placeholder)) },
                minLines = 2
            )
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            if (audio && !isCommentDisabled) {
                IconButton(onClick = {
                    val current = recorder
                    when {
                        // Un second appui arrête la dictée et envoie le WAV.
                        current != null -> {
                            // The state is cleared first so the next recomposition shows the idle
                            // icon. stop() then waits for the worker thread before building the
                            // WAV.
                            recorder = null
                            onAudioReceived(current.stop())
                        }
                        // If the permission is already held, recording starts here. Otherwise the
                        // launcher asks, and its callback starts recording.
                        ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED -> startRecording()
                        else -> micPermission.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    // Both the description and the tint switch on recorder, so sighted and
                    // screen-reader users see the same state.
                    Icon(
                        painter = painterResource(R.drawable.microphone),
                        contentDescription = stringResource(if (recorder == null) R.string.dictate_comment else R.string.record_voice),
                        tint = if (recorder == null) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                        modifier = Modifier.size(28.dp)
                    )
                }
                if (recorder != null) Text(stringResource(R.string.recording_in_progress), color = MaterialTheme.colorScheme.error)
            }
            if (showCameraButton && !isPhotoDisabled) {
                IconButton(onClick = {
                    if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) openCamera()
                    else cameraPermission.launch(Manifest.permission.CAMERA)
                }) {
                    Icon(
                        painter = painterResource(R.drawable.camera),
                        contentDescription = stringResource(R.string.take_photo),
                        modifier = Modifier.size(28.dp)
                    )
                }
            }
        }
        // The notice shows whenever a photo is mandatory, even when showCameraButton or
        // isPhotoDisabled hides the camera button.
        if (isPhotoMandatory) Text(stringResource(R.string.photo_required_notice), color = MaterialTheme.colorScheme.error)
    }
}

/**
 * Enregistre le micro en PCM 16 bits mono à 16 kHz jusqu'à stop(), qui rend le WAV en base64.
 */
private class WavRecorder {
    /**
     * Grows for the whole session. stop() reads it only after the worker has exited.
     */
    private val pcm = ByteArrayOutputStream()
    /**
     * Volatile so the worker thread sees stop() clear the flag.
     */
    @Volatile
    private var running = false
    private var worker: Thread? = null

    // La permission RECORD_AUDIO est vérifiée par l'appelant avant start().
    @SuppressLint("MissingPermission")
    fun start() {
        // getMinBufferSize can return a small size or a negative error code. coerceAtLeast(4096)
        // keeps the buffer at 4096 bytes or more in both cases.
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT).coerceAtLeast(4096)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        // Set before the thread starts, so the loop condition already holds on its first check.
        running = true
        record.startRecording()
        worker = thread(name = "CommentSectionRecorder") {
            val buffer = ByteArray(size)
            // Une dictée s'arrête d'elle-même après une minute, comme celle de Care AI.
            while (running && pcm.size() < SAMPLE_RATE * 2 * 60) {
                // The loop cap is 16000 samples/s × 2 bytes × 60 s = 1,920,000 bytes. A read that
                // returns 0 or an error code writes nothing, and the loop reads again.
                val read = record.read(buffer, 0, buffer.size)
                if (read > 0) pcm.write(buffer, 0, read)
            }
            // The worker owns the AudioRecord and releases it itself, whether stop() or the size
            // cap ended the loop.
            record.stop()
            record.release()
        }
    }

    /**
     * Clears the flag and joins the worker before reading pcm, so the byte array holds the
     * complete recording.
     */
    fun stop(): String {
        running = false
        worker?.join()
        val data = pcm.toByteArray()
        // Little-endian header for the fields in order: RIFF size 36 + data length, fmt chunk 16,
        // PCM format 1, 1 channel, 16000 Hz, byte rate 16000 × 2 = 32000, block align 2, 16 bits,
        // then the data length. Example: one second of audio gives 32000 data bytes and a RIFF
        // size of 32036.
        val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + data.size); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1)
            putInt(SAMPLE_RATE); putInt(SAMPLE_RATE * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(data.size)
        }.array()
        // NO_WRAP keeps the base64 text on a single line, with no inserted newlines.
        return Base64.encodeToString(header + data, Base64.NO_WRAP)
    }

    private companion object {
        /**
         * Shared by the AudioRecord setup, the size cap and the header, so the three stay
         * consistent.
         */
        const val SAMPLE_RATE = 16000
    }
}
