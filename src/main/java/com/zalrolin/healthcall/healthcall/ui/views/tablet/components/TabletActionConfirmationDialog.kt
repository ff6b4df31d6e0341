/*
 * Shows a full-screen modal that asks the tablet user to confirm their identity with a badge or
 * phone before an action goes ahead. TabletActionConfirmationDialog reads the caller's
 * TabletActionConfirmationState: a request, a status and an optional failure message. It draws a
 * tinted overlay that absorbs taps, then a white card with a title and subtitle, and then one of
 * four status bodies. Each body is wrapped in ConfirmationStateContent, so all four share a
 * minimum height and a 100dp visual slot. Apart from the remembered interaction source it keeps no
 * state of its own, so moving between statuses needs the caller to recompose it with a new state.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Nfc
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The dialog only renders the given state and reports cancellation through onCancel. Any
 * verification work happens outside this function.
 */
@Composable
fun TabletActionConfirmationDialog(
    state: TabletActionConfirmationState,
    onCancel: () -> Unit,
) {
    // Of the four statuses handled below, only WAITING_FOR_BADGE and FAILURE allow cancelling.
    // This flag governs both the back gesture and the close button.
    val canCancel = state.status != TabletActionConfirmationStatus.VERIFYING &&
        state.status != TabletActionConfirmationStatus.SUCCESS
    // While this handler is disabled it does not consume back presses, so they reach whatever
    // other back handler is registered.
    BackHandler(enabled = canCancel, onBack = { onCancel() })
    // The source is remembered so it survives recomposition. It exists only so the overlay click
    // can be given indication = null, which means no ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Only PRESENCE_REQUIRED gets the identification title; every other purpose falls through to
    // the generic confirmation title.
    val title = when (state.request.purpose) {
        TabletBadgePromptPurpose.PRESENCE_REQUIRED -> "Identification requise"
        else -> "Confirmation d’identité"
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(ConfirmationOverlay)
            // Swallows taps on the overlay so they don't reach the screen behind it
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = {},
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The card's width is capped at 680dp, with 24dp side margins on narrower screens. On a
        // 600dp-wide screen, for example, the card is 552dp wide. The 420dp minimum height helps
        // keep the card's size steady as the status body changes.
        Surface(
            modifier = Modifier
                .padding(horizontal = 24.dp)
                .widthIn(max = 680.dp)
                .fillMaxWidth()
                .heightIn(min = ConfirmationDialogMinHeight),
            shape = RoundedCornerShape(28.dp),
            color = Color.White,
            shadowElevation = 8.dp,
        ) {
            // The base alignment applies to the column. The close button overrides it with TopEnd
            // and overlaps the column instead of pushing it aside.
            Box(contentAlignment = Alignment.TopStart) {
                // The 72dp horizontal padding equals the button's 16dp padding plus its 56dp size.
                // Because of this, centred text never runs under the close button.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 72.dp, vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                        color = ConfirmationBlue,
                    )
                    Spacer(Modifier.height(6.dp))
                    // When residentName is null, the subtitle drops both the " · " separator and
                    // the name.
                    val resident = state.request.residentName
                    // For example, an actionLabel of "Valider le soin" with resident "X" renders
                    // as "Pour valider le soin · X".
                    val action = state.request.actionLabel.lowercase()
                    Text(
                        text = if (resident != null) "Pour $action · $resident" else "Pour $action",
                        style = MaterialTheme.typography.bodyLarge,
                        color = Color(0xFF5D6875),
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(34.dp))
                    // Exactly one body is shown for each status. Each body has the same slot
                    // height, so swapping bodies does not move the title above them.
                    when (state.status) {
                        TabletActionConfirmationStatus.WAITING_FOR_BADGE -> WaitingForBadgeContent()
                        TabletActionConfirmationStatus.VERIFYING -> VerifyingBadgeContent()
                        TabletActionConfirmationStatus.SUCCESS -> ConfirmationSuccessContent()
                        // A null failure message becomes an empty line. The failure title and the
                        // retry hint still appear.
                        TabletActionConfirmationStatus.FAILURE -> ConfirmationFailureContent(state.failureMessage.orEmpty())
                    }
                }
                // During VERIFYING and SUCCESS the button is left out of the composition entirely
                // rather than shown disabled.
                if (canCancel) {
                    // The clickable modifier comes after size, so the whole 56dp circle is the
                    // touch target. It keeps the default ripple, unlike the overlay.
                    Surface(
                        modifier = Modifier
                            .align(Alignment.TopEnd)
                            .padding(16.dp)
                            .size(56.dp)
                            .clickable(onClick = onCancel),
                        shape = CircleShape,
                        color = Color.White,
                        shadowElevation = 4.dp,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = "Annuler",
                            modifier = Modifier.padding(16.dp).size(24.dp),
                            tint = Color(0xFF2B3341),
                        )
                    }
                }
            }
        }
    }
}

/**
 * This body is shown while waiting for a badge or phone. It only prompts the user; the text claims
 * detection starts automatically, but nothing here starts it.
 */
@Composable
private fun WaitingForBadgeContent() = ConfirmationStateContent {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ConfirmationVisualSlotHeight),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.Nfc,
            contentDescription = null,
            modifier = Modifier.size(92.dp),
            tint = ConfirmationBlue,
        )
    }
    Spacer(Modifier.height(24.dp))
    Text("Approchez votre badge ou votre téléphone", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text("La détection NFC démarre automatiquement.", style = MaterialTheme.typography.bodyLarge, color = Color(0xFF5D6875), textAlign = TextAlign.Center)
}

/**
 * This body is shown while verification runs; cancelling is blocked in this status.
 */
@Composable
private fun VerifyingBadgeContent() = ConfirmationStateContent {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ConfirmationVisualSlotHeight),
        contentAlignment = Alignment.Center,
    ) {
        // No progress value is passed, so the indicator is indeterminate. At 84dp it sits inside
        // the 100dp slot shared with the icons.
        CircularProgressIndicator(
            modifier = Modifier.size(84.dp),
            color = ConfirmationBlue,
            trackColor = Color(0xFFDCE6F3).copy(alpha = 0.65f),
            strokeWidth = 4.dp,
            strokeCap = StrokeCap.Round,
        )
    }
    Spacer(Modifier.height(24.dp))
    Text("Signature en cours…", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text("Attendez quelques instants, l’action se poursuit automatiquement.", style = MaterialTheme.typography.bodyLarge, color = Color(0xFF5D6875), textAlign = TextAlign.Center)
}

/**
 * The success body has no button, so leaving this state depends entirely on the caller supplying a
 * new state or closing the dialog.
 */
@Composable
private fun ConfirmationSuccessContent() = ConfirmationStateContent {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ConfirmationVisualSlotHeight),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Filled.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(100.dp),
            tint = Color(0xFF16A34A),
        )
    }
    Spacer(Modifier.height(24.dp))
    Text("Identité confirmée", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text("Vous pouvez réaliser l’action demandée.", style = MaterialTheme.typography.bodyLarge, color = Color(0xFF5D6875), textAlign = TextAlign.Center)
}

/**
 * The failure body shows the caller's message and then a hint to present the badge again. The
 * dialog remains cancellable in this status.
 */
@Composable
private fun ConfirmationFailureContent(message: String) = ConfirmationStateContent {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(ConfirmationVisualSlotHeight),
        contentAlignment = Alignment.Center,
    ) {
        // The 100dp circle with 18dp padding leaves 64dp for the error icon, which is 100 − 2 ×
        // 18.
        Surface(
            modifier = Modifier.size(100.dp),
            shape = CircleShape,
            color = Color(0xFFFFECE9),
        ) {
            Icon(
                imageVector = Icons.Filled.ErrorOutline,
                contentDescription = null,
                modifier = Modifier.padding(18.dp),
                tint = Color(0xFFEA580C),
            )
        }
    }
    Spacer(Modifier.height(24.dp))
    Text("Identification impossible", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(8.dp))
    Text(message, style = MaterialTheme.typography.bodyLarge, color = Color(0xFF5D6875), textAlign = TextAlign.Center)
    Spacer(Modifier.height(18.dp))
    Text("Approchez à nouveau votre badge ou votre téléphone.", style = MaterialTheme.typography.bodyLarge, color = ConfirmationBlue, textAlign = TextAlign.Center)
}

/**
 * This wrapper is shared by all four bodies. The 220dp minimum height and top arrangement keep the
 * shorter bodies the same height as the failure body, which carries two extra lines of text.
 */
@Composable
private fun ConfirmationStateContent(content: @Composable () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = ConfirmationStateContentMinHeight),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        content()
    }
}

private val ConfirmationBlue = Color(0xFF074987)
/**
 * The colour is in ARGB form: the leading 0xCC alpha makes the overlay about 80% opaque, so the
 * screen behind it stays faintly visible.
 */
private val ConfirmationOverlay = Color(0xCC48E0F4)
/**
 * This is the minimum card height that the Surface inside TabletActionConfirmationDialog applies.
 */
private val ConfirmationDialogMinHeight = 420.dp
private val ConfirmationStateContentMinHeight = 220.dp
/**
 * Every body puts its icon or spinner in a box of this height, so the text below it starts at the
 * same offset whatever the status.
 */
private val ConfirmationVisualSlotHeight = 100.dp
