package com.zalrolin.healthcall.healthcall.utils.extensions

import android.content.Context
import android.net.Uri
import android.webkit.MimeTypeMap
import java.io.File

/**
 * Copie le contenu désigné par l'URI (galerie, appareil photo) dans un fichier du cache, pour
 * l'envoyer ensuite comme fichier. L'extension suit le type MIME, "jpg" s'il est inconnu.
 */
fun Uri.toFile(context: Context): File {
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.contentResolver.getType(this)) ?: "jpg"
    val file = File.createTempFile("upload_", ".$extension", context.cacheDir)
    context.contentResolver.openInputStream(this)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
    return file
}
