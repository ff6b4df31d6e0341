package com.zalrolin.healthcall.healthcall.utils

import android.content.Context
import android.util.Log
import java.io.File

object AudioFileHelper {
    /**
     * Écrit l'audio reçu dans un fichier temporaire du cache ; null si l'écriture échoue.
     */
    fun writeTempAudioFile(context: Context, bytes: ByteArray): File? =
        try {
            File.createTempFile("careai_", ".audio", context.cacheDir).apply { writeBytes(bytes) }
        } catch (e: Exception) {
            Log.e("AudioFileHelper", "Erreur écriture audio", e)
            null
        }
}
