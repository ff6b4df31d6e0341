/*
 * Shows the selected value in a read-only field that opens a menu of options. The menu's open
 * state is local; the selection stays with the caller, who must pass the new value back as
 * selected.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

/**
 * Liste déroulante en lecture seule : affiche selected et signale le choix par onSelectedChange ;
 * l'appelant garde la valeur.
 */
@Composable
fun GenericDropdown(
    label: String,
    options: List<String>,
    selected: String,
    onSelectedChange: (String) -> Unit
) {
    // Remembered per call site and starts closed; it is not tied to options or selected.
    var expanded by remember { mutableStateOf(false) }
    // The Box stacks the field, a transparent click layer sized to it, and the menu anchored to
    // this Box.
    Box {
        // onValueChange is empty and readOnly is set, so the text changes only when the caller
        // passes a new selected.
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { Icon(Icons.Default.ArrowDropDown, contentDescription = null) },
            modifier = Modifier.fillMaxWidth()
        )
        // Un appui n'importe où sur le champ ouvre la liste.
        Box(modifier = Modifier.matchParentSize().clickable { expanded = true })
        // Dismissing by tapping outside closes the menu without calling onSelectedChange.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An empty options list opens an empty menu. Duplicate strings appear as separate
            // items that report the same value. selected need not be one of the options.
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onSelectedChange(option)
                        expanded = false
                    }
                )
            }
        }
    }
}
