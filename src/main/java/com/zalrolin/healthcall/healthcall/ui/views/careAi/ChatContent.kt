package com.zalrolin.healthcall.healthcall.ui.views.careAi

import android.net.Uri

/**
 * Représente le contenu d'un message dans le chat.
 */
sealed class ChatContent {
    /**
     * Message texte simple.
     */
    data class TextMessage(val message: String) : ChatContent()

    /**
     * Message contenant une image.
     */
    data class ImageMessage(val imageUri: Uri) : ChatContent()
}
