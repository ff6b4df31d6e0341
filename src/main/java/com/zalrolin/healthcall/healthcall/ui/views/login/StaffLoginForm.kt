package com.zalrolin.healthcall.healthcall.ui.views.login

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.managers.BatteryStatusManager
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.ui.views.profileService.ProfileServiceView
import kotlinx.serialization.json.Json

/**
 * Connexion d'un collaborateur par son code personnel (/mob/logcollab sur l'appareil enregistré),
 * puis choix de ses services ; onLoginSuccess reçoit l'UUID de l'appareil de l'utilisateur.
 */
@Composable
fun StaffLoginForm(
    context: Context,
    onLoginSuccess: (String) -> Unit,
    viewModel: StaffLoginViewModel = viewModel()
) {
    var code by remember { mutableStateOf("") }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val showServiceDialog by viewModel.showServiceDialog.collectAsState()
    val tempUser by viewModel.tempUser.collectAsState()

    val login = {
        if (code.isBlank()) {
            errorMessage = context.getString(R.string.mandatory)
        } else {
            errorMessage = null
            GroovitApiClient.postLoginPersonnel(
                uuid = SharedPreferenceHelper.getString("deviceUuid", "").toString(),
                code = code.trim(),
                battery = BatteryStatusManager.batteryPercent,
                isCharging = BatteryStatusManager.isCharging,
                onSuccess = { response ->
                    runCatching { Json.decodeFromString<User>(response) }
                        .onSuccess { user ->
                            viewModel.displayServiceDialog(user)
                            UserManager.saveUser(user)
                        }
                        .onFailure { errorMessage = context.getString(R.string.generic_error_message) }
                },
                onError = { errorMessage = context.getString(R.string.invalid_credentials) }
            )
        }
    }

    Box(modifier = Modifier.fillMaxSize()) {
        Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
            Column(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth()
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically)
            ) {
                Text(stringResource(R.string.login_title), style = MaterialTheme.typography.titleLarge)
                OutlinedTextField(
                    value = code,
                    onValueChange = { code = it },
                    label = { Text(stringResource(R.string.code_label)) },
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                Button(onClick = login, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.login_button))
                }
                errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }

        // Le choix des services couvre le formulaire, qui ne reçoit plus aucun toucher.
        if (showServiceDialog && tempUser != null) {
            Box(modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit, StaffLoginFormPointerInput)) {
                ProfileServiceView(
                    onNavigateBack = { viewModel.hideServiceDialog() },
                    onCancel = { viewModel.hideServiceDialog() },
                    onValidate = {
                        viewModel.hideServiceDialog()
                        onLoginSuccess(tempUser!!.deviceId)
                    }
                )
            }
        }
    }
}
