/*
 * Renders the profile settings screen in Jetpack Compose: the user's photo, name and role,
 * automatic and manual dark-mode switches, a text-size selector, actions to edit the profile or
 * change service, a card for missing runtime permissions, and a logout button guarded by a PIN
 * dialog. Screen state comes from a ProfileViewModel when one exists, and from remembered local
 * defaults in preview mode; a user passed in as an argument takes precedence over the model's user
 * flow. Results from the edit activity and the permission request return through activity-result
 * launchers. These refresh the user, reapply a changed locale by recreating the activity, or bump
 * a counter so the permission checks run again. Preferences are read through
 * SharedPreferenceHelper and ThemePreferences; the previews initialise the helper before
 * composing.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profile

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import coil.compose.AsyncImage
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.userNoServiceMock
import com.zalrolin.healthcall.healthcall.data.datasource.userWithServiceMock
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.components.SizeSelector
import com.zalrolin.healthcall.healthcall.ui.dialogs.PinCodeDialog
import com.zalrolin.healthcall.healthcall.ui.theme.Blue20
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import com.zalrolin.healthcall.healthcall.ui.views.profileEdit.ProfileEditActivity
import com.zalrolin.healthcall.healthcall.ui.views.profileService.ProfileServiceActivity
import com.zalrolin.healthcall.healthcall.utils.AppUtils
import com.zalrolin.healthcall.healthcall.utils.extensions.topBorder
import kotlin.math.roundToInt

/**
 * Builds the whole profile screen. The context is cast to Activity for locale recreation, for the
 * permanently-blocked check and for opening system settings. When the cast fails, the first two
 * are skipped, while the settings button casts without a check.
 */
@SuppressLint("StateFlowValueCalledInComposition")
@Composable
fun ProfileView(
    context : Context,
    onNavigateBack: () -> Unit,
    onLogout: () -> Unit,
    model : ProfileViewModel? = null,
    user : User? = null
) {

    // Keyed on Unit, so ThemePreferences.init runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        ThemePreferences.init(context)
    }

    // In the preview no view model is fetched, so every state below falls back to its remembered
    // default. Otherwise an explicitly passed model wins over the one obtained from the
    // composition's ViewModel store.
    val isPreview = LocalInspectionMode.current
    val viewModel: ProfileViewModel? = if (isPreview) {
        null
    } else {
        model ?: viewModel()
    }

    // Each model flow is collected with an initial value of false. Without a model, the fallback
    // is a remembered constant that nothing updates. The fallback for hasModificationRight is
    // true, so in the preview the edit action launches instead of showing the no-rights toast.
    val automaticDarkMode = viewModel?.automaticDarkMode?.collectAsState(initial = false)
        ?: remember { mutableStateOf(false) }
    val darkMode = viewModel?.darkMode?.collectAsState(initial = false)
        ?: remember { mutableStateOf(false) }
    val hasModificationRight = viewModel?.hasModificationRight?.collectAsState(initial = false)
        ?: remember { mutableStateOf(true) }
    // A passed user is remembered without a key, so only the first value given is kept. Without
    // one, the model's user StateFlow is collected, and the last fallback is a remembered null
    // that makes the header show the default name and role.
    val userState = if(user != null) remember { mutableStateOf(user) } else viewModel?.user?.collectAsState()
        ?: remember { mutableStateOf<User?>(null) }
    val pinDialogVisible = remember { mutableStateOf(false) }
    val pinText = remember { mutableStateOf("") }
    // Holds the saved locale, defaulting to "fr-FR" when none is stored. It is refreshed just
    // before the edit screen opens, so the launcher callback can tell whether the locale changed
    // there.
    val locale = remember { mutableStateOf(SharedPreferenceHelper.getString("app_locale") ?: "fr-FR") }

    // Runs on every recomposition of this function, not only when the photo changes.
    Log.d("ProfileView", "Old photo: ${userState.value?.photo}")

    // The callback runs whenever ProfileEditActivity returns, whatever the result code, and asks
    // the model to reload the user so the header shows the edits.
    val launcher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        viewModel?.refreshUser()
            Log.d("ProfileView", "Edit result: ${result.resultCode}")
            Log.d("ProfileView", "New photo: ${userState.value?.photo}")

            var activity = (context as? Activity)
            // Rereads the saved locale after editing, using the same "fr-FR" default as the
            // snapshot, so an unset value on both sides compares as equal.
            var newLocale = SharedPreferenceHelper.getString("app_locale") ?: "fr-FR"

            // Recreates only when the locale changed. Example: the snapshot is "fr-FR" and the
            // user picks another locale while editing, so the strings differ, the locale is
            // applied and the activity rebuilds its resources. If the user keeps "fr-FR", nothing
            // is recreated.
            if(activity != null && newLocale != locale.value){
                AppUtils.applySavedLocale(activity)
                activity.recreate()
            }
    }
    // Starts at 1f, the unscaled size, until ThemePreferences emits its stored scale.
    val fontScale = ThemePreferences.fontScale.collectAsState(initial = 1f)
    val refreshTrigger = remember { mutableIntStateOf(0) }

    // Built once per composition lifetime, and the list depends on the API level. On API 33 and
    // above it holds six permissions: notifications and the three granular media reads. On API 30
    // it holds three: RECORD_AUDIO, CAMERA and READ_EXTERNAL_STORAGE. WRITE_EXTERNAL_STORAGE is
    // added only on API 29 and below.
    val permissions = remember {
        mutableListOf<String>().apply {
            add(Manifest.permission.RECORD_AUDIO)
            add(Manifest.permission.CAMERA)
            if (Build.VERSION.SDK_INT >= 33) {
                add(Manifest.permission.POST_NOTIFICATIONS)
                add(Manifest.permission.READ_MEDIA_IMAGES)
                add(Manifest.permission.READ_MEDIA_VIDEO)
                add(Manifest.permission.READ_MEDIA_AUDIO)
            } else {
                add(Manifest.permission.READ_EXTERNAL_STORAGE)
                if (Build.VERSION.SDK_INT <= 29) {
                    add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            }
        }
    }

    // This is recomputed on each recomposition rather than remembered. Reading refreshTrigger here
    // makes each permission answer recompose the screen, so the card reflects the new grants.
    refreshTrigger.intValue
    // The list always holds at least RECORD_AUDIO and CAMERA, so allGranted is never true merely
    // because the list is empty.
    val allGranted = permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    val activity = context as? Activity
    // getBoolean returns a nullable value here, so a missing preference also reads as false.
    val requestedOnce = SharedPreferenceHelper.getBoolean("permissionsRequestedOnce", false) ?: false
    val missing = permissions.filter { ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED }
    // Android also reports no rationale before the first request, so requestedOnce is what tells
    // "never asked" apart from "denied for good". Example: camera denied with "don't ask again".
    // Then requestedOnce is true, missing is [CAMERA] and there is no rationale, so the card
    // offers the settings button. On a fresh install requestedOnce is false, so the card offers
    // the normal request button.
    val permanentlyBlocked =
        activity != null && requestedOnce && missing.isNotEmpty() && missing.none { ActivityCompat.shouldShowRequestPermissionRationale(activity, it) }

    // The skipped flag is cleared only when every returned entry is granted. An empty result map
    // also passes, because all on an empty map is true.
    val requestPermissionsLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.all { it.value }) {
            // Permissions accordées : réinitialiser le flag "skipped"
            SharedPreferenceHelper.saveBooleanSync("permissionsSkipped", false)
        }
        // Incremented after every answer, grant or denial, so the permission checks above run
        // again with the new grants.
        refreshTrigger.intValue++
    }


    // The back arrow only calls onNavigateBack; the host decides where that leads.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(id = R.string.profile_title)) },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = stringResource(id = R.string.back_button)
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors().copy(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .background(MaterialTheme.colorScheme.background)
                .verticalScroll(rememberScrollState())
        ) {
            // Header and appearance settings, drawn on the background colour. The actions below
            // use the surface colour.
            Column() {
                Row(
                    modifier = Modifier
                        .padding(bottom = 16.dp)
                        .padding(start = 16.dp, end = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The image is clipped to a circle before its background is drawn, so the
                    // surface colour fills only the 96 dp circle behind a missing or loading
                    // photo.
                    AsyncImage(
                        model = userState.value?.photo ?: "",
                        contentDescription = stringResource(R.string.profile_photo_description),
                        modifier = Modifier
                            .size(96.dp)
                            .clip(CircleShape)
                            .background(MaterialTheme.colorScheme.surface)
                            .shadow(2.dp, CircleShape, clip = true),
                        contentScale = ContentScale.Crop
                    )
                    Column(
                        modifier = Modifier.padding(start = 16.dp).fillMaxWidth()
                    ){
                        // Falls back to the default name string when there is no user or its nom
                        // is null; the role line below does the same with the default role.
                        Text(
                            userState.value?.nom ?: stringResource(R.string.default_name),
                            fontSize = 24.sp,
                            fontWeight = FontWeight.Medium,
                            color = MaterialTheme.colorScheme.onBackground,
                        )
                        Text(
                            userState.value?.role ?: stringResource(R.string.default_role),
                            modifier = Modifier.padding(top = 4.dp),
                            color = Blue20,
                            fontSize = 18.sp
                        )
                    }
                }

                Column() {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .topBorder(1.dp, Color(230, 230, 230))
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(stringResource(R.string.automatic_dark_mode), fontSize = 16.sp, color = MaterialTheme.colorScheme.onBackground)
                        // Displays the collected flag and forwards each change to the model. With
                        // no model, as in the preview, the toggle does nothing and the switch
                        // stays at its remembered false.
                        Switch(
                            checked = automaticDarkMode.value,
                            onCheckedChange = { checked ->
                                viewModel?.toggleAutomaticDarkMode(checked)
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = Color(0xFF6C757D),
                                uncheckedThumbColor = Color.White,
                                uncheckedTrackColor = Color(0xFFE9ECEF)
                            ),

                        )
                    }
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .topBorder(1.dp, Color(230, 230, 230))
                            .padding(horizontal = 24.dp, vertical = 12.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(stringResource(R.string.dark_mode), fontSize = 16.sp, color = MaterialTheme.colorScheme.onBackground)
                        Switch(
                            checked = darkMode.value,
                            onCheckedChange = { checked ->
                                viewModel?.toggleDarkMode(checked)
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White,
                                checkedTrackColor = Color(0xFF6C757D),
                                uncheckedThumbColor = Color.White,
                                uncheckedTrackColor = Color(0xFFE9ECEF)
                            )
                        )
                    }
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .topBorder(1.dp, Color(230, 230, 230))
                            .padding(horizontal = 24.dp, vertical = 12.dp)
                    ) {
                        Text(stringResource(R.string.text_size), fontSize = 16.sp, color = MaterialTheme.colorScheme.onBackground)
                        Spacer(Modifier.height(8.dp))
                        // Rounds the chosen scale to one decimal; for example, 1.149 becomes
                        // 11.49, rounds to 11, and gives 1.1f. It then applies that scale locally,
                        // writes the option's size into the stored user's mobile settings, saves
                        // the user and asks the model to send the profile. UserManager.user must
                        // be set, because the non-null assertions throw otherwise.
                        SizeSelector(
                            state = fontScale.value,
                            onSelect = { newValue ->
                                val value = (newValue.value * 10).roundToInt() / 10f
                                ThemePreferences.setFontScale(value)

                                val currentUser = UserManager.user!!

                                currentUser.mobile.fontSize = newValue.size
                                UserManager.saveUser(currentUser)

                                val user = UserManager.user!!
                                Log.d("ProfileView", "New user font size: ${user.mobile.fontSize}")


                                viewModel?.sendProfileInfo {
                                    // The send callback only logs the response, so a failed update
                                    // leaves the local font settings in place.
                                    run {
                                        Log.d("ProfileView", "Profile update response: ${it}")
                                    }
                                }
                            }
                        )
                        Spacer(Modifier.height(8.dp))
                    }
                }
            }

            // Action area: edit, optional service change, permission card and logout.
            Column(
                modifier = Modifier
                    .background(MaterialTheme.colorScheme.surface)
                    .padding(horizontal = 24.dp).padding(top = 12.dp).fillMaxWidth()
            ){
                // With modification rights, the current locale is snapshotted and the editor is
                // launched through the result launcher, so its return triggers a user refresh and
                // the locale comparison. Without rights, a long toast is shown instead.
                ProfileActionItem(title = stringResource(R.string.edit_profile), icon = android.R.drawable.ic_menu_edit) {
                    if (hasModificationRight.value) {
                        locale.value = SharedPreferenceHelper.getString("app_locale") ?: "fr-FR"
                        launcher.launch(
                            Intent(context, ProfileEditActivity::class.java)
                        )
                    } else {
                        // Posting to the main looper shows the toast from the UI thread even if
                        // the click is delivered from elsewhere.
                        Handler(Looper.getMainLooper()).post {
                            Toast.makeText(
                                context,
                                context.getString(R.string.not_have_rights_to_change),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }

                // Hidden only when noService is exactly true. A null user or a null flag still
                // shows the action.
                if (userState.value?.noService != true) {
                    ProfileActionItem(title = stringResource(R.string.change_service), icon = android.R.drawable.ic_menu_edit) {
                        // Started without a result launcher, so returning from the service screen
                        // does not refresh the user here.
                        context.startActivity(Intent(context, ProfileServiceActivity::class.java))
                    }
                }

                // The card appears only while at least one listed permission is missing, and it
                // disappears after the recomposition triggered by a full grant.
                if(!allGranted) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp, bottom = 8.dp).shadow(2.dp, RoundedCornerShape(16.dp)),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Surface(
                            shape = RoundedCornerShape(16.dp),
                            color = MaterialTheme.colorScheme.secondaryContainer
                        ) {
                            Column(
                                modifier = Modifier.padding(16.dp),
                                verticalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                Text(
                                    text = stringResource(R.string.permissions_missing_title),
                                    fontSize = 16.sp,
                                    fontWeight = FontWeight.Medium,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer
                                )
                                // The permanently-blocked text directs the user to system
                                // settings, since a new request would not show a system dialog.
                                Text(
                                    text = stringResource(
                                        if (permanentlyBlocked) R.string.permissions_permanently_blocked_description
                                        else R.string.permissions_missing_description
                                    ),
                                    fontSize = 12.sp,
                                    color = MaterialTheme.colorScheme.onSecondaryContainer,
                                    textAlign = TextAlign.Start
                                )
                                val buttonRes = if (permanentlyBlocked) R.string.settings_button else R.string.ask_permissions_again
                                if (permanentlyBlocked) {
                                    // Both flags are written before leaving for the app's details
                                    // page in system settings. No result comes back from there, so
                                    // the card only updates on a later recomposition, when the
                                    // grants are checked again.
                                    OutlinedButton(
                                        onClick = {
                                            SharedPreferenceHelper.saveBooleanSync("permissionsSkipped", false)
                                            SharedPreferenceHelper.saveBooleanSync("permissionsRequestedOnce", true)
                                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                            val hostActivity = context as Activity
                                            intent.data = Uri.fromParts("package", hostActivity.packageName, null)
                                            hostActivity.startActivity(intent)
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(14.dp)
                                    ) {
                                        Text(stringResource(buttonRes))
                                    }
                                } else {
                                    // requestedOnce is stored before launching. If the user then
                                    // denies with "don't ask again", the next composition
                                    // classifies the missing permissions as permanently blocked.
                                    Button(
                                        onClick = {
                                            SharedPreferenceHelper.saveBooleanSync("permissionsSkipped", false)
                                            SharedPreferenceHelper.saveBooleanSync("permissionsRequestedOnce", true)
                                            requestPermissionsLauncher.launch(permissions.toTypedArray())
                                        },
                                        modifier = Modifier.fillMaxWidth(),
                                        shape = RoundedCornerShape(14.dp)
                                    ) {
                                        Text(stringResource(buttonRes))
                                    }
                                }
                            }
                        }
                    }
                }

                // Logging out needs a PIN; this button only opens the dialog.
                Button(
                    onClick =  { pinDialogVisible.value = true },
                    modifier = Modifier.padding(vertical = 12.dp).align(Alignment.CenterHorizontally),
                    shape = RoundedCornerShape(100),
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFDC3545)),
                ) {
                    Text(stringResource(id = R.string.logout))
                }
                if(pinDialogVisible.value) {
                    // The PIN is taken from the displayed user first, then from UserManager's
                    // stored user, and finally from an empty default.
                    val requiredPin = userState.value?.code ?: UserManager.user?.code ?: ""

                    // The arguments are, in order: the typed text, a text-change callback, a
                    // success callback, a dismiss callback, the required PIN and further fixed
                    // values passed through unchanged.
                    PinCodeDialog(
                        pinText.value,
                        { pinText.value = it },
                        {
                            // The dialog and typed PIN are reset before onLogout runs, so no
                            // digits remain if this screen stays composed.
                            pinDialogVisible.value = false
                            pinText.value = ""
                            onLogout()
                        },
                        {
                            // Dismissal clears the typed PIN as well, so reopening the dialog
                            // starts empty.
                            pinDialogVisible.value = false
                            pinText.value = ""
                        },
                        requiredPin,
                        "002024",
                        4,
                        22
                    )
                }
            }

            Column(modifier = Modifier
                .fillMaxWidth()
                .background(MaterialTheme.colorScheme.surface)
                .padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,) {
                // Shows the stored device name, or a blank line when none is saved.
                Text("${SharedPreferenceHelper.getString("deviceName", "")}", color = MaterialTheme.colorScheme.outline)
            }
        }
    }
}

/**
 * A full-width rounded card showing a title on the left and a 20 dp icon on the right. The whole
 * card is the click target for onClick.
 */
@Composable
fun ProfileActionItem(
    title: String,
    icon: Int,
    onClick: () -> Unit
) {
    // The shadow uses the same 16 dp rounded shape as the Surface, so the elevation follows the
    // card's corners.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp).shadow(elevation = 2.dp, shape = RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.background,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = title,
                fontSize = 16.sp,
                color = MaterialTheme.colorScheme.onBackground
            )

            // The icon is decorative; with a null content description, accessibility services
            // announce only the title.
            Icon(
                painter = painterResource(icon),
                modifier = Modifier.size(20.dp),
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onBackground
            )
        }
    }
}

/**
 * A narrow 341 x 700 dp preview with the service mock user.
 */
@Preview(
    name = "Tablet Light",
    showBackground = true,
    widthDp = 341,
    heightDp = 700
)
@Composable
fun ProfileViewPreview() {
    // Initialises SharedPreferenceHelper first, because ProfileView reads the locale and device
    // name from it during composition.
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    HealthcallTheme {
        // Inspection mode makes ProfileView skip the view model, so the passed mock user drives
        // the header and the service-action visibility.
        ProfileView(context, {},{}, null, userWithServiceMock)
    }
}

@Preview(
    name = "Profile View - With Service",
    showBackground = true,
    widthDp = 360,
    heightDp = 800
)
@Composable
fun ProfileViewPreview_WithService() {
    // Same setup as the first preview, at a 360 x 800 dp phone size.
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    HealthcallTheme {
        ProfileView(context, {},{}, null, userWithServiceMock)
    }
}

@Preview(
    name = "Profile View - No Service",
    showBackground = true,
    widthDp = 360,
    heightDp = 800
)
@Composable
fun ProfileViewPreview_NoService() {
    // Uses the no-service mock. Where that user's noService is true, the change-service action is
    // hidden.
    val context = LocalContext.current
    SharedPreferenceHelper.init(context)
    HealthcallTheme {
        ProfileView(context, {},{}, null, userNoServiceMock )
    }
}
