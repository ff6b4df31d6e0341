/*
 * Maps the app-wide GlobalAppStatus to a fixed French message for the user and shows it as one
 * centred line of text near the top of a full-width column. It keeps no state, so callers change
 * the message by recomposing it with a new status.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zalrolin.healthcall.healthcall.utils.GlobalAppStatus

@Composable
fun ShowStatus(globalAppStatus: GlobalAppStatus) {
    // Used as an expression with no else branch, so every GlobalAppStatus value needs its own arm
    // here; adding a status without a message stops the build.
    val statusMessage = when (globalAppStatus) {
        GlobalAppStatus.NONE -> "Aucun tag NFC n'a été détecté, activez le NFC sur votre téléphone, puis approchez le tag à l'arrière de votre smartphone"
        GlobalAppStatus.SDK_INITIALIZED -> "SDK initialisé, les commandes vocales sont activées"
        GlobalAppStatus.TAG_DETECTED -> "Tag NFC détecté, veuillez patienter"
        GlobalAppStatus.PENDING -> "Connexion en cours, veuillez patienter"
        GlobalAppStatus.SENDING_OK_RESPONSE_FAILED -> "Les informations ont été envoyées, mais une erreur est survenue lors de la réception de la réponse"
        GlobalAppStatus.FAILED -> "Nous sommes désolé, un problème est survenu, vérifiez votre connexion puis réessayez"
        GlobalAppStatus.SUCCESS -> "Informations envoyées"
    }
    // Side and top padding keep the message off the screen edges, while zero bottom padding lets
    // whatever follows sit right under it.
    Column (
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 30.dp, top = 35.dp, end = 30.dp, bottom = 0.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = statusMessage,
            textAlign = TextAlign.Center,
            fontSize = 20.sp
        )
    }
}
