package com.zalrolin.healthcall.healthcall

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.zalrolin.healthcall.healthcall.data.managers.BatteryStatusManager
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.CareAiDeepLink
import com.zalrolin.healthcall.healthcall.helpers.NfcHelper
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.CallDialogDispatcher
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.BatteryStatusViewModel
import com.zalrolin.healthcall.healthcall.ui.MainView
import com.zalrolin.healthcall.healthcall.ui.MainViewModel
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import com.zalrolin.healthcall.healthcall.ui.views.login.CompanyLoginForm
import com.zalrolin.healthcall.healthcall.ui.views.login.StaffLoginForm
import com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.TabletRoomScreen
import com.zalrolin.healthcall.healthcall.utils.AppUtils
import com.zalrolin.healthcall.healthcall.utils.GlobalAppStatus
import com.zalrolin.healthcall.healthcall.utils.RecorderBridge

class MainActivity : ComponentActivity() {

    companion object {
        const val IS_DEV = false
        const val TAG = "HealthCallDEV"
    }

    /**
     * Assigned in onCreate; onNewIntent, onResume and onPause use it afterwards, so it must stay
     * initialised before any other use.
     */
    private lateinit var nfcHelper: NfcHelper
    private var themePreferences: ThemePreferences? = null
    /**
     * Scoped to this activity by viewModels() and handed to the NFC default callback in onCreate.
     */
    private val batteryStatusViewModel: BatteryStatusViewModel by viewModels()

    // États globaux
    private var globalAppStatus: MutableState<GlobalAppStatus> = mutableStateOf(GlobalAppStatus.NONE)
    /**
     * Null means no device is registered and drives which screen is visible. It is loaded from
     * preferences, replaced by the user's deviceId when UserManager returns a user, set on login
     * and re-read from preferences in every onResume.
     */
    private var deviceUuid: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Written only by the staff login callback and read only by the log in setContent.
     */
    private var uuid: MutableState<String?> = mutableStateOf<String?>(null)
    /**
     * Set by onCreate and onNewIntent and cleared through onDeepLinkHandled in MainViewContent.
     */
    private val pendingCareAiDeepLink = mutableStateOf<CareAiDeepLink?>(null)

    /**
     * setIntent runs first because consumeCareAiDeepLinkIntent reads the activity's intent
     * property; without it the old launch intent would be checked and cleared instead.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleNfcIntent(intent)

        val deepLink = extractCareAiDeepLink(intent)
        if (deepLink != null) {
            // Clearing first turns the write into a state change even if the new link equals the
            // pending one. The nonce also keeps repeated links apart.
            pendingCareAiDeepLink.value = null
            pendingCareAiDeepLink.value = deepLink
            consumeCareAiDeepLinkIntent()
        }
    }

    /**
     * Only the three NFC discovery actions reach NfcHelper; intents with any other action,
     * including deep links, are ignored here.
     */
    private fun handleNfcIntent(intent: Intent) {
        when (intent.action) {
            NfcAdapter.ACTION_TAG_DISCOVERED,
            NfcAdapter.ACTION_NDEF_DISCOVERED,
            NfcAdapter.ACTION_TECH_DISCOVERED -> {
                Log.d(TAG, "NFC Intent received")
                nfcHelper.handleIntent(intent)
            }
        }
    }

    /**
     * SharedPreferenceHelper.init has to come before the preference reads and removal below, and
     * nfcHelper must exist before the launch intent is passed to it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        AppUtils.applySavedLocale(this)
        super.onCreate(savedInstanceState)

        ThemePreferences.init(this)

        Log.d("HealthCall Debug", "Debug Mode is inactive")

        // Gestion batterie
        BatteryStatusManager.init(this)
        BatteryStatusManager.requestIgnoreBatteryOptimizations(this)

        SharedPreferenceHelper.init(this)

        // Restaurer les états
        deviceUuid.value = SharedPreferenceHelper.getString("deviceUuid", null)

        // Supprimer la chambre stockée
        SharedPreferenceHelper.remove("tabletRoomNumber")

        // Vérification de l'utilisateur
        UserManager.getUser()?.let { user ->
            deviceUuid.value = user.deviceId
        }

        Log.d(TAG, "ConnectivityMonitorService disabled for tablet")

        // Initialiser NFC
        nfcHelper = NfcHelper(this) { data ->
            NfcHelper.defaultCallback(this, data, batteryStatusViewModel) { nfcResponseData, isPresent ->
                if (isPresent) {
                    // Runs only when the default callback reports isPresent. The tag's room number
                    // is looked up, a found entity list opens a call dialog, and a lookup error is
                    // only logged.
                    GroovitRepository.getEntityByRoomNumber(
                        nfcResponseData.number,
                        { entityList ->
                            Log.d(TAG, "4 - Entity trouvé : $entityList")
                            CallDialogDispatcher.sendDialogCall(entityList)
                        },
                        { error ->
                            Log.e(TAG, "4 - Entity NON trouvé Error parsing response: $error")
                        }
                    )
                }
            }
        }
        // Unlike onNewIntent, the launch intent reaches NfcHelper without the action filter, so
        // every launch intent is passed in.
        nfcHelper.handleIntent(intent)

        val initialDeepLink = extractCareAiDeepLink(intent)
        if (initialDeepLink != null) {
            // Same clear-then-set sequence as in onNewIntent, so a launch link is handled the same
            // way as a later one.
            pendingCareAiDeepLink.value = null
            pendingCareAiDeepLink.value = initialDeepLink
            consumeCareAiDeepLinkIntent()
        }


        setContent {
            val context = LocalContext.current

            HealthcallTheme(darkTheme = AppUtils.isDarkMode(context)) {

                // The `{ it }` lambdas give an offset equal to the full content height, so the
                // panel slides in from and out to below its own height over 300 ms while fading.
                AnimatedVisibility(
                    visible = deviceUuid.value == null,
                    enter = fadeIn() + slideInVertically(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it },
                    exit = fadeOut() + slideOutVertically(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it }
                ) {
                    // remember keyed on the activity keeps one lambda instance across
                    // recompositions. Both values are saved synchronously before the state
                    // changes, so the next onResume reads the same uuid from preferences.
                    CompanyLoginForm(
                        context,
                        onLoginSuccess = remember(this@MainActivity) {
                            { device ->
                                SharedPreferenceHelper.saveStringSync("deviceUuid", device.uuid)
                                SharedPreferenceHelper.saveStringSync("deviceName", device.name)
                                // Changing this state hides the login form and shows the tablet
                                // room screen in the same recomposition.
                                deviceUuid.value = device.uuid
                            }
                        }
                    )
                }

                // Runs on every recomposition of this content, so it logs each change to either
                // state.
                Log.d("MainActivity", "selectedDeviceUuid : ${deviceUuid.value} && uuid : ${uuid.value}")

                AnimatedVisibility(
                    visible = false,
                    enter = fadeIn() + slideInVertically(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it },
                    exit = fadeOut() + slideOutVertically(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it }
                ) {
                    StaffLoginForm(
                        context,
                        onLoginSuccess = remember(this@MainActivity) {
                            { newUuid ->
                                uuid.value = newUuid
                            }
                        }
                    )
                }

                // Écran d'accueil tablette
                AnimatedVisibility(
                    visible = deviceUuid.value != null,
                    enter = fadeIn() + slideInVertically(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it },
                    exit = fadeOut() + slideOutVertically(animationSpec = tween(300, easing = FastOutSlowInEasing)) { it }
                ) {
                    // The room number is the saved deviceName, and the client number comes from
                    // the clientId key; either is an empty string when nothing is stored.
                    TabletRoomScreen(
                        roomNumber = SharedPreferenceHelper.getString("deviceName") ?: "",
                        tabletUuid = requireNotNull(deviceUuid.value),
                        clientNumber = SharedPreferenceHelper.getString("clientId") ?: ""
                    )
                }
            }

        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Reapplied each time the window regains focus.
        if (hasFocus) AppUtils.setFullScreen(this)
    }

    override fun onResume() {
        super.onResume()
        nfcHelper.enableForegroundDispatch()
        // Re-reading on every resume replaces the value set from UserManager in onCreate with the
        // stored one. It also returns the screen to login if the stored key is gone.
        deviceUuid.value = SharedPreferenceHelper.getString("deviceUuid", null)
    }

    override fun onPause() {
        super.onPause()

        // The recording flag is turned off before any flush starts.
        if (RecorderBridge.isRecordingActive()) {
            RecorderBridge.updateRecordingState(this, false)
        }

        // When a flush callback is set, the recorder produces a base64 WAV that is sent for
        // transcription. The trimmed text is saved synchronously under lastTranscription, and both
        // failures are only logged. These callbacks can complete after the activity is paused.
        val flushCallback = RecorderBridge.stopAndDumpWav
        if (flushCallback != null) {
            Log.d(TAG, "onPause: forcing recorder stop & transcription")
            flushCallback.run(
                { wavBase64 ->
                    GroovitRepository.transcribeWav(
                        wavBase64 = wavBase64,
                        onSuccess = { transcription ->
                            val trimmedTranscription = transcription.trim()
                            Log.d(
                                TAG,
                                "onPause: transcription persisted: '$trimmedTranscription'"
                            )
                            SharedPreferenceHelper.saveStringSync(
                                "lastTranscription",
                                trimmedTranscription
                            )
                        },
                        onError = { err ->
                            Log.e(TAG, "onPause: transcription error: $err")
                        }
                    )
                },
                { t ->
                    Log.e(TAG, "onPause: stopAndDumpWav failed: ${t.message}")
                }
            )
        } else {
            Log.d(TAG, "onPause: no active recorder to flush")
            // Si aucun enregistrement n’est actif, on laisse tel quel.
        }

        // Pairs with enableForegroundDispatch in onResume.
        nfcHelper.disableForegroundDispatch()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    private fun extractCareAiDeepLink(intent: Intent?): CareAiDeepLink? {
        val uri = intent?.data ?: return null
        if (!uri.scheme.equals("healthcall", ignoreCase = true)) return null
        if (!uri.host.equals("careai", ignoreCase = true)) return null

        return CareAiDeepLink(
            mode = uri.getQueryParameter("mode"),
            text = uri.getQueryParameter("text"),
            nonce = SystemClock.elapsedRealtimeNanos()
        )
    }

    /**
     * Repeats the scheme and host checks on the current activity intent, so only a careai link is
     * stripped. Any other intent is left untouched.
     */
    private fun consumeCareAiDeepLinkIntent() {
        val activityIntent = intent ?: return
        val uri = activityIntent.data ?: return
        if (!uri.scheme.equals("healthcall", ignoreCase = true)) return
        if (!uri.host.equals("careai", ignoreCase = true)) return

        // The copy keeps the original's extras but drops the data and switches to ACTION_MAIN, so
        // later reads of the activity intent find no link.
        setIntent(Intent(activityIntent).apply {
            data = null
            action = Intent.ACTION_MAIN
        })
    }

    /**
     * Contenu principal de l'application tablette
     */
    @Composable
    private fun MainViewContent(
        activity: MainActivity,
        paddingValues: PaddingValues
    ) {
       // The view model is given the activity's deviceUuid state, so it sees the same value that
       // switches the screens.
       val mainViewModel = MainViewModel(activity.deviceUuid)

        MainView(
            isPreview = false,
            appVersionName = "1.2.35-tablet",
            appVersionCode = "51",
            mainViewModel = mainViewModel,
            pendingCareAiDeepLink = activity.pendingCareAiDeepLink.value,
            onDeepLinkHandled = remember(activity) {
                {
                    // Clearing the pending link here closes the cycle that onCreate and
                    // onNewIntent open by setting it.
                    activity.pendingCareAiDeepLink.value = null
                }
            }
        )
    }
}
