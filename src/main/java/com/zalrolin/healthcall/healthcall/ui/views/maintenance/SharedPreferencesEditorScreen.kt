/*
 * Shows a maintenance screen that lists the stored keys of a fixed set of SharedPreferences files
 * and lets the user add, edit, rename, retype or delete entries. The screen reads all files into
 * the `files` state once and renders one card per file, with that file's entries sorted by key.
 * Three nullable state values decide which dialog is open: edit, add or delete confirmation. Each
 * dialog writes through SharedPreferences with commit() and then re-reads every file into `files`,
 * which is the only way the list learns of a change. The edit dialog turns typed text into a
 * stored value through PreferenceValueType before savePreference picks the matching put call.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R

/**
 * Only these files are read, shown and edited, and their order here sets the order of the cards;
 * adding a name here is enough to make a new file appear.
 */
internal val managedPreferenceFiles = listOf(
    "MyPreferences",
    "theme_prefs",
    "device_info_prefs"
)

@Composable
fun SharedPreferencesEditorScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once on first composition and kept across recompositions; after that it changes only
    // when a dialog reassigns it after a write.
    var files by remember { mutableStateOf(readPreferenceFiles(context)) }
    // A non-null value opens the edit dialog for that entry; null closes it.
    var editingEntry by remember { mutableStateOf<PreferenceEntry?>(null) }
    // Holds the target file while the add dialog is open; null means no add dialog.
    var addingFileName by remember { mutableStateOf<String?>(null) }
    // A non-null value opens the delete confirmation for that entry.
    var deletingEntry by remember { mutableStateOf<PreferenceEntry?>(null) }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.TopCenter
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 900.dp)
                    .padding(horizontal = 20.dp, vertical = 16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = stringResource(R.string.maintenance_shared_preferences),
                            style = MaterialTheme.typography.headlineMedium
                        )
                        Text(
                            text = stringResource(R.string.maintenance_shared_preferences_description),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                    TextButton(onClick = onBack) {
                        Text(text = stringResource(R.string.maintenance_back))
                    }
                }

                Spacer(Modifier.height(16.dp))

                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Each card is keyed by its file name, and LazyColumn requires unique keys, so
                    // the names in managedPreferenceFiles must stay distinct.
                    files.forEach { file ->
                        item(key = file.name) {
                            MaintenanceCard(file.name) {
                                Button(
                                    onClick = { addingFileName = file.name },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text(text = stringResource(R.string.maintenance_shared_preferences_add))
                                }
                                Spacer(Modifier.height(8.dp))
                                if (file.entries.isEmpty()) {
                                    Text(stringResource(R.string.maintenance_shared_preferences_empty))
                                } else {
                                    // A null stored value becomes "", and sorting by key gives a
                                    // fixed order that does not depend on the map's iteration
                                    // order.
                                    file.entries
                                        .map { (key, value) -> PreferenceEntry(file.name, key, value ?: "") }
                                        .sortedBy { it.key }
                                        .forEach { entry ->
                                            PreferenceEntryRow(
                                                entry = entry,
                                                onEdit = { editingEntry = entry },
                                                onDelete = { deletingEntry = entry }
                                            )
                                        }
                                }
                            }
                        }
                    }
                }

                OutlinedButton(
                    onClick = onBack,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(text = stringResource(R.string.maintenance_back))
                }
            }
        }
    }

    // Passing the entry's current key as oldKey lets savePreference detect a rename; the list is
    // re-read only after the write has been committed.
    editingEntry?.let { entry ->
        PreferenceEditDialog(
            fileName = entry.fileName,
            initialKey = entry.key,
            initialValue = entry.value,
            onDismiss = { editingEntry = null },
            onConfirm = { key, value ->
                savePreference(context, entry.fileName, entry.key, key, value)
                editingEntry = null
                files = readPreferenceFiles(context)
            }
        )
    }

    // A null oldKey means nothing is removed, so saving a key that already exists in the file
    // overwrites its value without warning.
    addingFileName?.let { fileName ->
        PreferenceEditDialog(
            fileName = fileName,
            initialKey = "",
            initialValue = "",
            onDismiss = { addingFileName = null },
            onConfirm = { key, value ->
                savePreference(context, fileName, null, key, value)
                addingFileName = null
                files = readPreferenceFiles(context)
            }
        )
    }

    // Removes only this key from its file, commits synchronously, then closes the dialog and
    // reloads every file so the row disappears.
    deletingEntry?.let { entry ->
        AlertDialog(
            onDismissRequest = { deletingEntry = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        context.getSharedPreferences(entry.fileName, Context.MODE_PRIVATE)
                            .edit()
                            .remove(entry.key)
                            .commit()
                        deletingEntry = null
                        files = readPreferenceFiles(context)
                    }
                ) {
                    // The error colour marks this delete label as destructive, unlike the
                    // default-coloured delete label of each row.
                    Text(
                        text = stringResource(R.string.maintenance_shared_preferences_delete),
                        color = MaterialTheme.colorScheme.error
                    )
                }
            },
            dismissButton = {
                TextButton(onClick = { deletingEntry = null }) {
                    Text(text = stringResource(R.string.cancel))
                }
            },
            title = {
                Text(
                    text = stringResource(R.string.maintenance_shared_preferences_delete_title)
                )
            },
            text = {
                Text(stringResource(R.string.maintenance_shared_preferences_delete_message, entry.key))
            }
        )
    }
}

/**
 * Lays out one entry as a divider, the key, and a line such as "label · a, b" built from the
 * value's type label and displayValue, followed by edit and delete buttons.
 */
@Composable
private fun PreferenceEntryRow(
    entry: PreferenceEntry,
    onEdit: () -> Unit,
    onDelete: () -> Unit
) {
    HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
    Text(entry.key, style = MaterialTheme.typography.titleSmall)
    // For a set {"a","b"} this gives the type's label, then " · ", then "a, b"; for true it gives
    // the label, then " · true".
    val valueText = PreferenceValueType.from(entry.value).label + " · " + displayValue(entry.value)
    Text(
        valueText,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        TextButton(onClick = onEdit) {
            Text(text = stringResource(R.string.maintenance_shared_preferences_edit))
        }
        TextButton(onClick = onDelete) {
            Text(text = stringResource(R.string.maintenance_shared_preferences_delete))
        }
    }
}

/**
 * Shared by the add and edit flows. The dialog never writes to storage itself: it only calls
 * onConfirm with a trimmed key and a value that PreferenceValueType has already parsed.
 */
@Composable
private fun PreferenceEditDialog(
    fileName: String,
    initialKey: String,
    initialValue: Any,
    onDismiss: () -> Unit,
    onConfirm: (String, Any) -> Unit
) {
    // Keyed on file and key, so the field restarts from initialKey whenever the dialog is reused
    // for another entry, instead of keeping the previous entry's text.
    var key by remember(fileName, initialKey) { mutableStateOf(initialKey) }
    // The value is edited as text; displayValue gives the starting text, for example "a, b" for a
    // string set.
    var text by remember(fileName, initialKey) { mutableStateOf(displayValue(initialValue)) }
    // The starting type follows the stored value's runtime type, so editing keeps the type unless
    // the user picks another.
    var selectedType by remember(fileName, initialKey) { mutableStateOf(PreferenceValueType.from(initialValue)) }
    // Not keyed, and cleared by typing in either field, so a message stays visible only until the
    // next edit.
    var error by remember { mutableStateOf<String?>(null) }
    var expanded by remember { mutableStateOf(false) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (key.isBlank()) {
                        // A blank or all-whitespace key stops the save here and shows this message
                        // under the fields; onConfirm is not called, so the dialog stays open.
                        error = "La clé est obligatoire"
                        // Returning skips parsing. Otherwise the text is parsed with the selected
                        // type: on success the trimmed key and parsed value go to onConfirm, whose
                        // caller clears its state and closes the dialog; on failure the exception
                        // message becomes the error and nothing is saved.
                        return@TextButton
                    }
                    selectedType.parse(text)
                        .onSuccess { parsedValue ->
                            onConfirm(key.trim(), parsedValue)
                        }
                        .onFailure { parseError ->
                            error = parseError.message
                        }
                }
            ) {
                Text(text = stringResource(R.string.save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(text = stringResource(R.string.cancel))
            }
        },
        title = {
            Text(text = stringResource(R.string.maintenance_shared_preferences_edit))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text(fileName, style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(
                    value = key,
                    onValueChange = {
                        key = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(text = stringResource(R.string.maintenance_shared_preferences_key))
                    },
                    singleLine = true
                )
                OutlinedButton(
                    onClick = { expanded = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    // The button label shows the current type; pressing it only opens the type
                    // picker below.
                    Text(stringResource(R.string.maintenance_shared_preferences_type, selectedType.label))
                }
                OutlinedTextField(
                    value = text,
                    onValueChange = {
                        text = it
                        error = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = {
                        Text(text = stringResource(R.string.maintenance_shared_preferences_value))
                    },
                    supportingText = {
                        if (selectedType == PreferenceValueType.STRING_SET) {
                            // The extra hint appears only while the string set type is selected.
                            Text(stringResource(R.string.maintenance_shared_preferences_set_hint))
                        }
                    }
                )
                error?.let {
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    )

    // The type picker is a second dialog drawn over the edit dialog; choosing a type replaces
    // selectedType and closes the picker but leaves the typed text unchanged, so the text is
    // checked against the new type only when Save is pressed.
    if (expanded) {
        AlertDialog(
            onDismissRequest = { expanded = false },
            // Contenu vide
            confirmButton = {},
            title = {
                Text(text = stringResource(R.string.maintenance_shared_preferences_choose_type))
            },
            text = {
                Column {
                    // Offers every PreferenceValueType constant, in declaration order.
                    PreferenceValueType.entries.forEach { type ->
                        TextButton(
                            onClick = {
                                selectedType = type
                                expanded = false
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Text(type.label, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        )
    }
}

/**
 * Builds one PreferenceFile per managed name, in list order, even when the file holds no keys, so
 * every card appears and an empty one shows the empty message.
 */
private fun readPreferenceFiles(context: Context): List<PreferenceFile> {
    return managedPreferenceFiles.map { fileName ->
        val values = context.getSharedPreferences(fileName, Context.MODE_PRIVATE).all
        PreferenceFile(fileName, values)
    }
}

/**
 * Renaming and the new value go through one editor and one commit, so the removal of the old key
 * and the write of the new key are stored together.
 */
private fun savePreference(
    context: Context,
    fileName: String,
    oldKey: String?,
    newKey: String,
    value: Any
) {
    val prefs = context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
    val editor = prefs.edit()
    // A renamed entry drops the value stored under its previous key.
    if (oldKey != null && oldKey != newKey) {
        editor.remove(oldKey)
    }
    // Only these six types are written; for a value of any other type no put is made for newKey.
    when (value) {
        is String -> editor.putString(newKey, value)
        is Boolean -> editor.putBoolean(newKey, value)
        is Int -> editor.putInt(newKey, value)
        is Long -> editor.putLong(newKey, value)
        is Float -> editor.putFloat(newKey, value)
        is Set<*> -> editor.putStringSet(newKey, value.filterIsInstance<String>().toSet())
    }
    // commit() writes synchronously on the calling thread before returning, so the re-read that
    // follows in the caller runs after this write.
    editor.commit()
}

/**
 * Also supplies the edit dialog's starting text, so a set {"x","y"} is shown and edited as "x, y",
 * and any other value uses toString(), for example 1.5f becomes "1.5".
 */
private fun displayValue(value: Any): String {
    return when (value) {
        is Set<*> -> value.joinToString(", ")
        else -> value.toString()
    }
}
