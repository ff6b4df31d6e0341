/*
 * Lists connection states, each with a French label, a colour and a drawable. Only
 * SENDING_OK_RESPONSE_FAILED and FAILED use colour 0xFFF43F5E and state_failed. All other states
 * use state_ok, and SDK_INITIALIZED and SUCCESS each have a colour of their own.
 */
package com.zalrolin.healthcall.healthcall.utils

import androidx.compose.ui.graphics.Color

import com.zalrolin.healthcall.healthcall.R

enum class GlobalAppStatus(val text: String, val color: Color, val icon: Int) {

    NONE("Pas de NFC détecté", color = Color(0xFF475569), R.drawable.state_ok),
    SDK_INITIALIZED("SDK initialisé", color = Color(0xFF308833), R.drawable.state_ok),
    TAG_DETECTED("Tag NFC détecté", color = Color(0xFF475569), R.drawable.state_ok),
    PENDING("Connexion en cours", color = Color(0xFF475569), R.drawable.state_ok),
    SENDING_OK_RESPONSE_FAILED("Erreur lors de l'envoi de la réponse", color = Color(0xFFF43F5E), R.drawable.state_failed),
    FAILED("Connexion échouée", color = Color(0xFFF43F5E), R.drawable.state_failed),
    SUCCESS("Connexion réussie", color = Color(0xFF364EDE), R.drawable.state_ok)
}
