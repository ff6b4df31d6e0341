/*
 * Shows a compact language selector on the login screen. A clickable row shows the current
 * language label and opens a dropdown listing the pairs from AppUtils.getAvailableLanguage(), each
 * destructured into a label and a code. The label starts as the first pair's label. A one-time
 * effect then swaps in the label whose code matches the stored "app_locale" value. Picking an item
 * updates the label, closes the menu, saves the code under that same key and passes it to
 * AppUtils.updateAppLocale.
 */
package com.zalrolin.healthcall.healthcall.ui.views.login.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

@Composable
fun CompactLanguagePicker() {
    val context = LocalContext.current
    val availableLanguage = AppUtils.getAvailableLanguage()
    val expanded = remember { mutableStateOf(false) }
    // The list must not be empty, because first() throws NoSuchElementException otherwise.
    val selectedLabel = remember { mutableStateOf(availableLanguage.first().first) }

    // Restore the label of the previously saved locale, if any
    LaunchedEffect(Unit) {
        // The effect is keyed on Unit, so this runs once each time the picker enters composition.
        // init gets the current context before any read.
        SharedPreferenceHelper.init(context)
        val saved = SharedPreferenceHelper.getString("app_locale")
        // If nothing is saved, or the saved code matches no pair, the label stays at the first
        // pair's label.
        if (saved != null) {
            val match = availableLanguage.firstOrNull { it.second == saved }
            if (match != null) {
                selectedLabel.value = match.first
            }
        }
    }

    Box {
        Row(
            modifier = Modifier
                .clickable { expanded.value = true }
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Text(text = selectedLabel.value)
            Spacer(modifier = Modifier.width(4.dp))
            Icon(
                painter = painterResource(R.drawable.dropdown_arrow),
                contentDescription = "Select language",
                modifier = Modifier.size(24.dp)
            )
        }
        DropdownMenu(
            expanded = expanded.value,
            onDismissRequest = { expanded.value = false },
        ){
            // Each item is wrapped in HealthcallTheme on its own, inside the menu.
            availableLanguage.forEach { (label, code) ->
                HealthcallTheme {
                    DropdownMenuItem(
                        text = { Text(label) },
                        onClick = {
                            selectedLabel.value = label
                            expanded.value = false
                            SharedPreferenceHelper.saveString("app_locale", code)
                            AppUtils.updateAppLocale(context, code)
                        })
                }
            }

        }
    }
}

/**
 * Runs the real picker, including its preference read, for the IDE preview.
 */
@Preview(showBackground = true)
@Composable
fun CompactLanguagePickerPreview(){
    CompactLanguagePicker()
}
