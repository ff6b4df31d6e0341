/*
 * Builds the profile editing screen as Jetpack Compose UI around one shared ProfileEditViewModel.
 * The avatar, text fields, gender and language pickers, notification cards and action buttons each
 * read the model's state flows and send edits back through its update methods. The photo flow
 * opens a camera-or-gallery chooser first, then checks and requests the CAMERA permission, and
 * then writes the capture into a temporary file exposed through FileProvider. A second dialog
 * handles denial, offering a retry or the app settings page. The language choice is kept in
 * SharedPreferenceHelper under "app_locale" and applied through AppUtils.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileEdit

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.components.CustomOutlinedTextField
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

/**
 * Entry composable for the screen. The default viewModel() gives one instance scoped to the
 * current owner, and every section below receives that same instance, so all edits go into one
 * shared user state. The three callbacks are passed straight through: back from the top bar,
 * cancel and validate to the save section.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ProfileEditView(
    onNavigateBack: () -> Unit,
    onCancel: () -> Unit,
    onValidate: () -> Unit,
    model: ProfileEditViewModel = viewModel()
) {
    // Utilisation d'une surface de couleur de fond harmonisée avec le thème
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface),
        color = MaterialTheme.colorScheme.surface
    ) {
        // The Scaffold's innerPadding is applied to the LazyColumn so the form starts below the
        // TopAppBar instead of under it.
        Scaffold(
            modifier = Modifier.background(MaterialTheme.colorScheme.surface),
            topBar = {
                TopAppBar(
                    title = ProfileEditContent.editProfileTitle,
                    modifier = Modifier.background(MaterialTheme.colorScheme.surface),
                    navigationIcon = {
                        IconButton(onClick = onNavigateBack, content = ProfileEditContent.backIcon)
                    }
                )
            }
        ) { innerPadding ->
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(innerPadding),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The whole form is a single lazy item, so the list gives scrolling but composes
                // every section together.
                item {
                    Column(
                        modifier = Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Image de profil
                        ProfileEditImage(
                            model,
                            Modifier
                                .align(Alignment.CenterHorizontally)
                                .padding(top = 24.dp)
                        )

                        // Champs de texte
                        ProfileEditTextField(model)

                        // Dropdowns pour le genre et la langue
                        ProfileEditDropDown(model)
                        // Section notifications
                        ProfileEditNotificationSection(model)

                        // Section boutons d'action
                        ProfileEditSaveSection(model, onCancel, onValidate)
                    }
                }
            }
        }
    }
}

// Image de profil avec bouton de changement de photo
@Composable
private fun ProfileEditImage(
    model: ProfileEditViewModel,
    modifier: Modifier
) {
    // collectAsState makes this composable recompose whenever the model emits a new user, so a
    // saved photo shows up at once.
    val user by model.user.collectAsState()
    val context = LocalContext.current
    // This is null when the context is not an Activity. The denial dialog then treats the
    // rationale check as true.
    val activity = context as? Activity

    // Shows the camera-or-gallery chooser dialog, opened by the small button over the avatar.
    var showRationale by remember { mutableStateOf(false) }
    // Set only by the permission callback when CAMERA is refused. It opens the retry or settings
    // dialog.
    var showSettings by remember { mutableStateOf(false) }

    // 1) Launcher pour la galerie
    val galleryLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.GetContent()
    ) { uri ->
        uri?.let { model.updateProfileImage(it, context) }
    }

    // 2) Préparation d’un fichier temporaire + URI pour la caméra
    val tempImageFile = remember { AppUtils.createImageFile(context) }
    // Both the file and its URI are remembered, so every capture in this composition writes to the
    // same file and overwrites the last one. The authority must match the app's declared
    // FileProvider, or getUriForFile throws.
    val tempImageUri = remember {
        FileProvider.getUriForFile(
            context,
            "${context.packageName}.provider",
            tempImageFile
        )
    }

    // 3) Launcher pour la caméra
    val cameraLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.TakePicture()
    ) { success ->
        if (success) {
            // On success the camera has already written into tempImageFile through tempImageUri,
            // so the model reads the file rather than a returned URI.
            model.updateProfileImageFromFile(tempImageFile)
        } else {
            // gérer l’échec (optionnel)
            Log.e("ProfileEditView", "Failed to take picture")
        }
    }

    // 4) Launcher pour la permission caméra
    val permissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) {
            // après obtention → on lance la caméra
            cameraLauncher.launch(tempImageUri)
        } else {
            // refus → on affiche la boîte de dialogue “Réessayer” / “Paramètres”
            showSettings = true
        }
    }

    // 5) Ouverture de la caméra, avec demande de permission si nécessaire
    val pickProfileImage: () -> Unit = {
        when {
            // When the permission is already granted the camera opens at once. Otherwise the
            // request result goes to permissionLauncher, which either opens the camera or sets
            // showSettings.
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED -> {
                // si la permission caméra est déjà accordée → on ouvre la caméra
                cameraLauncher.launch(tempImageUri)
            }
            else -> {
                // on demande la permission
                permissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }


    // 8) Callback pour ouvrir les réglages (BLOCKED)
    val openSettings: () -> Unit = {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            // A "package" scheme URI with this app's package name makes the settings intent open
            // this app's details page.
            data = Uri.fromParts("package", context.packageName, null)
        }
        context.startActivity(intent)
    }

    // 9) AlertDialog de choix : caméra ou galerie
    if (showRationale) {
        AlertDialog(
            onDismissRequest = { showRationale = false },
            title = ProfileEditContent.photoSourceTitle,
            text = { Text(stringResource(R.string.profile_photo_permission_rationale_message)) },
            confirmButton = {
                TextButton(onClick = {
                    // confirmation → caméra, avec demande de permission si nécessaire
                    showRationale = false
                    pickProfileImage()
                }, content = ProfileEditContent.photoSourceCamera)
            },
            dismissButton = {
                TextButton(onClick = {
                    showRationale = false
                    galleryLauncher.launch("image/*")
                }, content = ProfileEditContent.photoSourceGalleryOption)
            }
        )
    }

    // 10) AlertDialog “DENIED / BLOCKED” : 2 variantes
    if (showSettings) {
        // on évalue rationale
        val showRationaleNow = activity
            ?.let { ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA) }
            ?: true

        // The message, the confirm action and its label all depend on showRationaleNow. When it is
        // true, the permission can still be asked again and Retry relaunches the request. When it
        // is false, the system would no longer show the prompt, so the button sends the user to
        // app settings. Gallery stays available in both cases through the dismiss button.
        AlertDialog(
            onDismissRequest = { showSettings = false },
            title = ProfileEditContent.permissionTitle,
            text = {
                Text(
                    stringResource(
                        if (showRationaleNow)
                            R.string.profile_photo_permission_denied_message
                        else
                            R.string.profile_photo_permission_blocked_message
                    )
                )
            },
            confirmButton = {
                TextButton(onClick = {
                    showSettings = false
                    if (showRationaleNow) {
                        // on oublie pas de relancer la permission
                        permissionLauncher.launch(Manifest.permission.CAMERA)
                    } else {
                        // on va vers les réglages
                        openSettings()
                    }
                }) {
                    // The label follows the same flag as the click branch above, so it always
                    // names the action the button performs.
                    Text(stringResource(if (showRationaleNow) R.string.retry else R.string.go_to_settings_button))
                }
            },
            dismissButton = {
                TextButton(onClick = {
                    showSettings = false
                    galleryLauncher.launch("image/*")
                }, content = ProfileEditContent.photoSourceGalleryButton)
            }
        )
    }

    // 11) Affichage de l’image et du bouton “camera”
    Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
        // Coil loads whatever user.photo holds and crops it into a 120dp circle. The background
        // shows while the image is empty or loading.
        AsyncImage(
            model = user.photo,
            contentDescription = "Profile Picture",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.background)
                .shadow(2.dp, CircleShape, clip = false)
        )

        // This overlay box has the same 120dp size as the avatar, so aligning the 40dp button to
        // BottomEnd puts it on the avatar's lower-right edge.
        Box(
            modifier = Modifier.size(120.dp).padding(4.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Surface(
                shape = CircleShape,
                modifier = Modifier
                    .size(40.dp)
                    .align(Alignment.BottomEnd),
                color = MaterialTheme.colorScheme.background,
                shadowElevation = 1.dp
            ) {
                // The tap only opens the chooser dialog. Camera and gallery are launched from that
                // dialog.
                IconButton(
                    onClick = { showRationale = true },
                    modifier = Modifier.fillMaxSize(),
                    content = ProfileEditContent.editPictureIcon
                )
            }
        }
    }
}

// Section des champs de texte avec composant personnalisé
@Composable
private fun ProfileEditTextField(model: ProfileEditViewModel) {
    // The user state and the visibility flag are collected separately, so toggling visibility does
    // not touch the user object.
    val user by model.user.collectAsState()
    val isPasswordVisible by model.isPasswordVisible.collectAsState()

    // Champ nom
    CustomOutlinedTextField(
        value = user.nom,
        onValueChange = { model.updateName(it) },
        label = stringResource(R.string.your_first_name),
    )

    // Champ email
    CustomOutlinedTextField(
        value = user.email,
        onValueChange = { model.updateEmail(it) },
        label = stringResource(R.string.your_mail),
    )

    // Champ code personnel avec bascule de visibilité
    CustomOutlinedTextField(
        value = user.code,
        onValueChange = { model.updatePersonalCode(it) },
        label = stringResource(R.string.your_personal_code),
        visualTransformation = if (isPasswordVisible) {
            // Shows the personal code as typed while the model's visibility flag is true.
            VisualTransformation.None
        } else {
            // Masks the code on screen only. The value sent to updatePersonalCode is unchanged.
            PasswordVisualTransformation()
        },
        trailingIcon = {
            IconButton(
                onClick = { model.togglePasswordVisibility() }
            ) {
                // The icon shows the action that will happen: eye_slash while the code is visible,
                // eye while it is masked.
                Icon(
                    painter = painterResource(if (isPasswordVisible) R.drawable.eye_slash else R.drawable.eye ),
                    contentDescription = "Toggle password visibility"
                )
            }
        }
    )
}

/**
 * Renders the gender selector followed by the language picker. Gender is stored in user.sexe as a
 * fixed code, and only the displayed label is localized.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ProfileEditDropDown(
    model: ProfileEditViewModel
) {
    val user by model.user.collectAsState()

    var expanded by remember { mutableStateOf(false) }

    // The codes on the left are the values written to the model. The string resources on the right
    // are only for display.
    val genderOptions = listOf(
        "male" to R.string.male,
        "female" to R.string.female,
        "other" to R.string.other
    )

    // Trouver l’option correspondant à la valeur du user
    val selectedLabelRes = genderOptions.find { it.first == user.sexe }?.second
    // A user.sexe that matches no code, including an empty one, falls back to the generic gender
    // label. For example, "female" shows R.string.female, while "F" shows R.string.gender.
    val selectedLabel = if (selectedLabelRes != null) stringResource(selectedLabelRes) else stringResource(R.string.gender)

    // Tapping the anchor field flips expanded, and choosing an item or dismissing the menu sets it
    // back to false.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded }
    ) {
        // onValueChange ignores typing, so the shown value changes only through a menu selection
        // that updates user.sexe.
        CustomOutlinedTextField(
            modifier = Modifier.menuAnchor(),
                value = selectedLabel,
            onValueChange = {},
            label = stringResource(R.string.gender),
            isError = true,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expanded)
            }
        )

        ExposedDropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // Each item sends its code, not its label, to updateGender, then closes the menu.
            genderOptions.forEach { (code, labelRes) ->
                DropdownMenuItem(
                    text = { Text(stringResource(labelRes)) },
                    onClick = {
                        model.updateGender(code)
                        expanded = false
                    }
                )
            }
        }
    }

    // The language picker is drawn inside this composable, directly below the gender field.
    LanguagePicker(model)
}

/**
 * Lets the user pick the app language from AppUtils.getAvailableLanguage. Each pair is used as
 * (display label, locale code): first is shown, second is saved and applied.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LanguagePicker(
    viewModel: ProfileEditViewModel
) {
    val context = LocalContext.current
    // This list is built again on every recomposition. Its order sets the default label and the
    // menu order.
    val availableLanguages = AppUtils.getAvailableLanguage()
    // Libellé affiché par code de langue
    val languages = availableLanguages.associate { pair -> pair.second to pair.first }
    // first() throws on an empty list, so at least one language must be available.
    val defaultDisplayName = availableLanguages.first()
    // Starts with the first language's label and is replaced once the saved locale has been read.
    var selectedLabel by remember { mutableStateOf(defaultDisplayName.first) }
    var expandedDropdown by remember { mutableStateOf(false) }

    // Runs once when the picker enters composition. The helper is initialized before the read. A
    // saved code with no match in the list leaves the default label in place.
    LaunchedEffect(Unit) {
        SharedPreferenceHelper.init(context)
        val savedLocale = SharedPreferenceHelper.getString("app_locale")
        savedLocale?.let { locale ->
            availableLanguages.find { it.second == locale }?.let { selectedLabel = it.first }
        }
    }
    // Same dropdown pattern as gender, but the selected label here is local UI state rather than
    // part of the user object.
    ExposedDropdownMenuBox(
        expanded = expandedDropdown,
        onExpandedChange = { expandedDropdown = !expandedDropdown }
    ) {
        // Typing is ignored, so the label changes only through the effect above or a menu
        // selection.
        CustomOutlinedTextField(
        modifier = Modifier.menuAnchor(),
            value = selectedLabel,
            onValueChange = { },
            label = stringResource(R.string.lang),
            isError = true,
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(expandedDropdown)
            },
        )
        // Items come from the code-to-label map, so a code listed twice shows once, with the last
        // label given for it.
        ExposedDropdownMenu(
            expanded = expandedDropdown,
            onDismissRequest = { expandedDropdown = false }
        ) {
            // A selection updates the label, the model and the stored "app_locale", then applies
            // the locale. Because it is saved before being applied, the effect above restores this
            // same code when the picker is composed again.
            languages.forEach { (key, value) ->
                DropdownMenuItem(
                    text = { Text(value) },
                    onClick = {
                        selectedLabel = value
                        expandedDropdown = false
                        viewModel.updateLanguage(key)
                        SharedPreferenceHelper.saveString("app_locale", key)
                        AppUtils.updateAppLocale(context, key)
                    }
                )
            }
        }
    }
}


/**
 * Shows a notifications heading and two cards with identical styling. Their inner content comes
 * from ProfileEditContent lambdas.
 */
@Composable
private fun ProfileEditNotificationSection(
    model: ProfileEditViewModel
) {
    // The two paddings add up to 32dp above the heading and 8dp below it.
    Text(
        text = stringResource(R.string.notifications),
        modifier = Modifier
            .padding(vertical = 8.dp)
            .padding(top = 24.dp),
        style = MaterialTheme.typography.headlineSmall
    )

    // Card styling for the confirmations content: 24dp corners, background-colored container, 2dp
    // elevation.
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.background
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = ProfileEditContent.confirmationsCard
    )
    // Second card, styled exactly like the first, holding the collaborator confirmation content.
    Card(
        modifier = Modifier
            .fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.background
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
        content = ProfileEditContent.collaboratorConfirmationCard
    )
}

// Section des boutons d'action
@Composable
private fun ProfileEditSaveSection(
    model: ProfileEditViewModel,
    onCancel: () -> Unit,
    onValidate: () -> Unit
) {

    // Stacks the cancel button above the save button. Each button is wrapped in a Surface that
    // supplies its shape, shadow and border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Bouton annuler
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.background,
            shadowElevation = 2.dp,
            border = BorderStroke(1.5.dp, Color.Gray.copy(alpha = 0.3f)),
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 8.dp)
                .height(56.dp)
                .padding(horizontal = 24.dp)
        ) {
            // Cancel only calls onCancel and does not touch the model. The button's own elevation
            // is 0dp, so the shadow comes only from the Surface.
            Button(
                onClick = onCancel,
                modifier = Modifier
                    .fillMaxSize(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.background,
                    contentColor = Color(0xFF4A4A4A) // Gris foncé
                ),
                elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp),
                content = ProfileEditContent.cancelButtonText
            )
        }

        // Bouton enregistrer avec couleur principale
        Surface(
            shape = RoundedCornerShape(28.dp),
            color = MaterialTheme.colorScheme.primary,
            shadowElevation = 2.dp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp)
                .padding(bottom = 16.dp)
                .height(56.dp)
                .padding(horizontal = 24.dp)
        ) {
            // The save request is delegated to saveProfile, and the result arrives in the
            // callback.
            Button(
                onClick = {
                    Log.e("ProfileEditView", "Save button clicked")
                    model.saveProfile { response ->
                        Log.e("ProfileEditView", "Response: $response")
                        // onValidate runs inside the callback for any response value, so the
                        // caller is notified only after saveProfile invokes it.
                        onValidate()
                    }
                },
                modifier = Modifier
                    .fillMaxSize(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.primary,
                    contentColor = MaterialTheme.colorScheme.background,
                    disabledContainerColor = Color(0xFF2196F3).copy(alpha = 0.6f),
                    disabledContentColor = MaterialTheme.colorScheme.background.copy(alpha = 0.8f)
                ),
                elevation = ButtonDefaults.buttonElevation(0.dp, 0.dp),
                content = ProfileEditContent.saveButtonText
            )
        }
    }
}

/**
 * Preview of the screen content inside HealthcallTheme, built from ProfileEditContent.preview
 * rather than a live view model.
 */
@Preview
@Composable
fun ProfileEditViewPreview() {
    HealthcallTheme(content = ProfileEditContent.preview)
}
