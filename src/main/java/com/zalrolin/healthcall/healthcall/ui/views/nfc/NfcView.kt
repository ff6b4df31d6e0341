/*
 * Builds the NFC screen in Compose, with a header and status block at the top, an optional UUID
 * line near the bottom and a full-width image behind them. The PIN dialog's visibility and its
 * input come from the view model's state flows, so the screen recomposes whenever the model
 * changes them. Clicks and PIN edits go back to the model, and confirming the PIN runs the model's
 * check and then hides the keyboard.
 */
package com.zalrolin.healthcall.healthcall.ui.views.nfc

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.ui.components.Header
import com.zalrolin.healthcall.healthcall.ui.components.ShowStatus
import com.zalrolin.healthcall.healthcall.ui.dialogs.PinCodeDialog
import com.zalrolin.healthcall.healthcall.utils.GlobalAppStatus

/**
 * Reading selectedUuid.value during composition makes the screen recompose when the UUID changes,
 * and the modifier argument applies only to the outer Box.
 */
@Composable
fun NfcView(
    showHeader: Boolean,
    version: String,
    buildNumber: String,
    globalAppStatus: GlobalAppStatus,
    modifier: Modifier = Modifier,
    selectedUuid: State<String?>,
    onLogout: () -> Unit,
    model: NfcViewModel = viewModel()
) {

    // collectAsState with no initial value reads each flow's current value, so the first frame
    // already matches the model.
    val showPinDialog by model.showPinDialog.collectAsState()
    val pinInput by model.pinInput.collectAsState()
    // The controller can be null when no software keyboard is available, which the validation
    // helper allows for.
    val keyboardController = LocalSoftwareKeyboardController.current

    // Children of the Box are stacked in order, so the image is drawn first and the column on top
    // of it.
    Box(modifier = modifier.fillMaxSize()) {
        // Image en bas pleine largeur
        Image(
            painter = painterResource(id = R.drawable.bottom),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(),
            contentScale = ContentScale.FillWidth
        )

        // Contenu principal en haut
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Header(globalAppStatus,version,buildNumber,showHeader)
                ShowStatus(globalAppStatus)
            }
            // The weighted spacer takes the free height, which pushes the UUID text down to the
            // bottom of the screen.
            Spacer(modifier = Modifier.weight(1f))
            // The UUID line is shown only when a value is selected, and a tap on it is passed to
            // the model.
            selectedUuid.value?.let {
                Text(
                    text = "UUID : $it",
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(bottom = 16.dp)
                        .clickable { model.onUuidClick() }
                )
            }
        }

        // The dialog is composed only while the model's flag is true, and cancelling asks the
        // model to close it.
        if (showPinDialog) {
            PinCodeDialog(
                pinInput = pinInput,
                onPinChange = { model.onPinChange(it) },
                onValidate = { validatePinAndLogout(model, onLogout, keyboardController) },
                onCancel = { model.closePinDialog() },
                correctPin = model.correctPin
            )
        }
    }
}

/**
 * The model's validation runs before the keyboard is hidden, and the keyboard is hidden whatever
 * the PIN check decides.
 */
private fun validatePinAndLogout(
    model: NfcViewModel,
    onLogout: () -> Unit,
    keyboardController: SoftwareKeyboardController?
) {
    model.validatePinAndLogout(onLogout)
    keyboardController?.hide()
}
