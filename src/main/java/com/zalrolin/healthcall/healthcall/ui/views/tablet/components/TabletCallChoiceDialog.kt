/*
 * Shows a modal dialog that lists call destinations as full-width buttons. Each button passes its
 * key and label back through onSelect. The close button and a dismiss request both call onDismiss.
 * Choosing an option does not call onDismiss, so the caller decides whether the dialog stays on
 * screen.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.R

@Composable
fun TabletCallChoiceDialog(
    options: List<Pair<String, String>>,
    onSelect: (String, String) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Fermer")
            }
        },
        title = { Text("Mode d'appel") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Choisissez la destination à joindre.")
                // Each pair is read as (key, label). An empty list leaves only the prompt and the
                // close button.
                options.forEach { (key, label) ->
                    val isPhone = key.equals("phone", true)
                    Button(
                        onClick = { onSelect(key, label) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        // The icon is decorative, so its description is null and screen readers
                        // only read the two texts next to it.
                        Icon(
                            painterResource(
                                if (isPhone) R.drawable.phone_call else R.drawable.bell
                            ),
                            contentDescription = null
                        )
                        Spacer(modifier = Modifier.width(12.dp))
                        Column(horizontalAlignment = Alignment.Start) {
                            Text(if (isPhone) "Téléphone" else "Interphonie")
                            Text(label, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }
    )
}
