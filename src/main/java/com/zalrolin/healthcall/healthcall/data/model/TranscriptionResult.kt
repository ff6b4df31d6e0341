package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.Serializable

/**
 * Réponse de /mob/wavecare et /mob/wavetech : le texte transcrit et le nom du fichier audio
 * enregistré, renvoyé ensuite avec la validation.
 */
@Serializable
data class TranscriptionResult(
    val text: String,
    val audio: String
)
