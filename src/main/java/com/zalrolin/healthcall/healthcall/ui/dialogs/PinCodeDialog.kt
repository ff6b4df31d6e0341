/*
 * Shows a modal PIN prompt whose typed value is held by the caller: each edit passes through a
 * digit-and-length filter and is reported through onPinChange, and the caller passes it back in as
 * pinInput. Confirming, by the button or the keyboard's Done action, compares that value with
 * correctPin and the optional altPin, then either calls onValidate or stores a localized error in
 * local state that is drawn under the field. Dismissing the dialog or pressing cancel calls
 * onCancel. Two previews render content supplied by PinCodeDialogContent inside the app theme.
 */
package com.zalrolin.healthcall.healthcall.ui.dialogs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

/**
 * A match needs pinInput to equal correctPin or a non-null altPin; with correctPin "1234" and
 * altPin "0000", input "0000" calls onValidate while "1243" sets the error. minLength only decides
 * whether the validate button is enabled, and maxLength only caps what can be typed.
 */
@Composable
fun PinCodeDialog(
    pinInput: String,
    onPinChange: (String) -> Unit,
    onValidate: () -> Unit,
    onCancel: () -> Unit,
    correctPin: String,
    altPin: String? = null,
    minLength: Int = 4,
    maxLength: Int = 6
) {
    // The controller can be null, so hiding the keyboard is skipped when none is available.
    val keyboardController = LocalSoftwareKeyboardController.current
    // Empty means no message is drawn; only a failed check writes to it.
    var localError by remember { mutableStateOf("") }
    // Strings are fetched through the context because the click and Done callbacks are not
    // composable, so stringResource cannot be called inside them.
    val context = LocalContext.current

    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            Button(
                onClick = {
                    if ((pinInput.length == correctPin.length || (altPin != null && pinInput.length == altPin.length))
                        && (pinInput == correctPin || (altPin != null && pinInput == altPin))
                    ) {
                        onValidate()
                    } else {
                        localError = context.getString(R.string.incorrect_code)
                    }
                },
                enabled = pinInput.length >= minLength,
                content = PinCodeDialogContent.validateButtonText
            )
        },
        dismissButton = {
            Button(onClick = onCancel, content = PinCodeDialogContent.cancelButtonText)
        },
        title = PinCodeDialogContent.authRequiredTitle,
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start   // Alignement à gauche
            ) {
                Text(stringResource(R.string.logout_enter_code))
                Spacer(modifier = Modifier.padding(8.dp))
                OutlinedTextField(
                    value = pinInput,
                    onValueChange = { input ->
                        if (input.length <= maxLength && input.all { it.isDigit() }) {
                            // Edits that add a non-digit or go past maxLength are dropped without
                            // a callback, so pinInput keeps its old value; with the default of 6,
                            // typing a seventh digit or a letter leaves the field unchanged.
                            onPinChange(input)
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.White),
                    placeholder = PinCodeDialogContent.personalCodePlaceholder,
                    leadingIcon = PinCodeDialogContent.lockIcon,
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.Number,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(
                        onDone = {
                            if ((pinInput.length == correctPin.length || (altPin != null && pinInput.length == altPin.length))
                                && (pinInput == correctPin || (altPin != null && pinInput == altPin))
                            ) {
                                // This check repeats the button's check, so both ways of
                                // confirming accept the same codes; only this path also hides the
                                // keyboard, after onValidate has run.
                                onValidate()
                                keyboardController?.hide()
                            } else {
                                localError = context.getString(R.string.incorrect_code)
                            }
                        }
                    ),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        focusedBorderColor = Color.LightGray,
                        unfocusedBorderColor = Color.Transparent
                    )
                )
                // The red message line is only laid out once a check has failed.
                if (localError.isNotEmpty()) {
                    Text(
                        text = localError,
                        color = Color.Red
                    )
                }
            }
        }
    )
}


/**
 * Renders PinCodeDialogContent.preview in the app theme without a preview background.
 */
@Preview(showBackground = false)
@Composable
fun PopupLogoutPreview() {
    HealthcallTheme {
        PinCodeDialogContent.preview()
    }
}

/**
 * Same theme wrapper, but renders scaffoldPreview on a preview background.
 */
@Preview(showBackground = true)
@Composable
fun PopupLogoutPreviewWithBackground() {
    HealthcallTheme {
        PinCodeDialogContent.scaffoldPreview()
    }
}
