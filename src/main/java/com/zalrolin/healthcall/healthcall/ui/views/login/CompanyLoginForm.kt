package com.zalrolin.healthcall.healthcall.ui.views.login

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.model.SmartphoneCredentials
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.helpers.SmartphoneIdentifiantsHelper
import com.zalrolin.healthcall.healthcall.services.GroovitTabletApiClient
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import com.zalrolin.healthcall.healthcall.ui.views.login.components.CompactFontSizeSelector
import com.zalrolin.healthcall.healthcall.ui.views.login.components.CompactLanguagePicker

/**
 * Connexion de la tablette : numéro client et mot de passe de l'établissement envoyés à
 * /tab/tablets, puis choix de la tablette dans la liste reçue. Le numéro client est gardé sous
 * "clientId" avant que onLoginSuccess reçoive la tablette choisie.
 */
@Composable
fun CompanyLoginForm(
    context: Context,
    onLoginSuccess: (SmartphoneCredentials) -> Unit
) {
    var clientNumber by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var passwordVisible by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    var devices by remember { mutableStateOf<List<SmartphoneCredentials>?>(null) }
    var selected by remember { mutableStateOf<SmartphoneCredentials?>(null) }
    val fontScale by ThemePreferences.fontScale.collectAsState()

    val login = {
        if (clientNumber.isBlank() || password.isBlank()) {
            errorMessage = context.getString(R.string.mandatory)
        } else {
            errorMessage = null
            isLoading = true
            GroovitTabletApiClient.getTablets(
                clientNumber = clientNumber.trim(),
                passwordEtablissement = password,
                onSuccess = { response ->
                    isLoading = false
                    // Une réponse illisible compte comme une erreur, pas comme une liste vide.
                    runCatching { SmartphoneIdentifiantsHelper.parseSmartphones(response).toList() }
                        .onSuccess { devices = it }
                        .onFailure { errorMessage = context.getString(R.string.generic_error_message) }
                },
                onError = {
                    isLoading = false
                    errorMessage = context.getString(R.string.invalid_credentials)
                }
            )
        }
    }

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                CompactLanguagePicker()
                CompactFontSizeSelector(value = fontScale, onUpdate = { ThemePreferences.setFontScale(it.value) })
            }
            Image(
                painter = painterResource(R.drawable.logo_healthcall_flat),
                contentDescription = null,
                modifier = Modifier.height(96.dp)
            )
            Text(stringResource(R.string.welcome_message), style = MaterialTheme.typography.headlineSmall)
            Text(stringResource(R.string.hightech_nursing_call_system), style = MaterialTheme.typography.bodyMedium)

            Column(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(top = 24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val list = devices
                if (list == null) {
                    Text(stringResource(R.string.login_title), style = MaterialTheme.typography.titleLarge)
                    OutlinedTextField(
                        value = clientNumber,
                        onValueChange = { clientNumber = it },
                        label = { Text(stringResource(R.string.establishment_id_label)) },
                        leadingIcon = {
                            Icon(painterResource(R.drawable.house_medical), stringResource(R.string.establishment_icon_description))
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = password,
                        onValueChange = { password = it },
                        label = { Text(stringResource(R.string.password_label)) },
                        leadingIcon = {
                            Icon(painterResource(R.drawable.user_lock), stringResource(R.string.password_icon_description))
                        },
                        trailingIcon = {
                            IconButton(onClick = { passwordVisible = !passwordVisible }) {
                                Icon(
                                    painterResource(if (passwordVisible) R.drawable.eye_slash else R.drawable.eye),
                                    stringResource(R.string.toggle_password_visibility)
                                )
                            }
                        },
                        visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Button(onClick = login, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.login_button))
                    }
                } else {
                    Text(stringResource(R.string.tablet_room_selection_title), style = MaterialTheme.typography.titleLarge)
                    Text(stringResource(R.string.tablet_room_selection_description))
                    list.forEach { device ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selected = device },
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            RadioButton(selected = selected == device, onClick = { selected = device })
                            Text(device.name)
                        }
                    }
                    Button(
                        onClick = {
                            selected?.let { device ->
                                SharedPreferenceHelper.saveStringSync("clientId", clientNumber.trim())
                                onLoginSuccess(device)
                            }
                        },
                        enabled = selected != null,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text(stringResource(R.string.tablet_room_selection_continue))
                    }
                }
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
