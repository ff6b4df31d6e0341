/*
 * Displays a modal dialog with one labelled switch, reporting each toggle and each close request
 * to the caller. The dialog keeps no state of its own: the switch shows the `checked` value passed
 * in. The caller must store the new value and recompose, or the switch stays where it was.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

@Composable
fun SettingsDialog(checked: Boolean, onTtsAutoEnabledChange: (Boolean) -> Unit, onDismiss: () -> Unit) {
    // Tapping outside the dialog or pressing back calls the same `onDismiss` as the OK button, so
    // there is no separate cancel path.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            HealthcallTheme {
                // Toggles are reported the moment they happen, so OK only closes the dialog and
                // applies nothing.
                TextButton(onClick = onDismiss) {
                    Text("OK")
                }
            }
        },
        title = {
            Text("Paramètres")
        },
        text = {
            HealthcallTheme {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(stringResource(R.string.auto_speak))
                    Spacer(Modifier.width(16.dp))
                    Switch(checked = checked, onCheckedChange = onTtsAutoEnabledChange)
                }
            }
        }
    )
}

@PreviewLightDark
@Composable
fun SettingsDialogPreview() {
    // The preview holds the switch state itself so that toggling it in the preview visibly changes
    // it.
    var checked by remember {
        mutableStateOf(true)
    }
    SettingsDialog(checked,
        onTtsAutoEnabledChange = { checked = it },
        onDismiss = {}
    )
}
