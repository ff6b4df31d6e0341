/*
 * Shows the planned-care list for an Entity passed in the launching intent, and routes NFC tag
 * intents through NfcHelper. onCreate reads the entity, copies the current user's device id,
 * builds the helper, handles the launch intent and then composes the screen. Later tag intents
 * arrive through onNewIntent while foreground dispatch is on, between onResume and onPause. The
 * callback given to NfcHelper.defaultCallback reloads user presence on the care list view model
 * once it exists.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.helpers.NfcHelper
import com.zalrolin.healthcall.healthcall.ui.BatteryStatusViewModel
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class CareListActivity : ComponentActivity() {
    private lateinit var careListViewModel: CareListViewModel
    private lateinit var nfcHelper: NfcHelper
    private var selectedDeviceUuid = mutableStateOf<String?>(null)
    private val batteryStatusViewModel: BatteryStatusViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The typed getParcelableExtra overload exists only from API 33 (TIRAMISU), so older
        // versions use the untyped one. A missing extra gives null, and then setContent composes
        // nothing inside the theme.
        val entity =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                intent.getParcelableExtra("ENTITY", Entity::class.java)
            } else {
                intent.getParcelableExtra<Entity>("ENTITY")
            }

        UserManager.getUser().also {
            Log.e("UserMainActivity", it.toString())

            if (it != null) {
                selectedDeviceUuid.value = it.deviceId
            }
        }

        nfcHelper =
            NfcHelper(this) { data ->
                NfcHelper.defaultCallback(this, data, batteryStatusViewModel) { _, _ ->
                    Log.d("NFCDEBUG", "Call load is user present")
                    // setContent assigns careListViewModel only when the intent carried an ENTITY
                    // extra, and the view model loads the presence itself when it is created.
                    if (this::careListViewModel.isInitialized) this.careListViewModel.loadIsUserPresent()
                }
            }

        // This runs before setContent, so a tag that launched the activity is processed while
        // careListViewModel is still unassigned, which the isInitialized check allows for.
        nfcHelper.handleIntent(intent)

        setContent {
            HealthcallTheme(darkTheme = AppUtils.isDarkMode(this)) {
                entity?.let {
                    // The assignment sits inside composition and may repeat on recomposition.
                    // ViewModelProvider hands back the same instance for this activity, so the
                    // factory only takes effect the first time.
                    careListViewModel =
                        ViewModelProvider(
                            this,
                            CareListViewModelFactory(it),
                        )[CareListViewModel::class.java]
                    CareListView({ finish() }, careListViewModel)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNfcIntent(intent)
    }

    private fun handleNfcIntent(intent: Intent) {
        // Only the three NFC discovery actions reach the helper, and other new intents are
        // ignored.
        if (intent.action == NfcAdapter.ACTION_TAG_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_NDEF_DISCOVERED ||
            intent.action == NfcAdapter.ACTION_TECH_DISCOVERED
        ) {
            nfcHelper.handleIntent(intent)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // This is applied again whenever focus returns, for example after a dialog or system
            // UI held it.
            AppUtils.setFullScreen(this)
        }
    }

    override fun onResume() {
        super.onResume()
        // It is paired with disableForegroundDispatch in onPause, because foreground dispatch may
        // only be active while the activity is resumed.
        nfcHelper.enableForegroundDispatch()
    }

    override fun onPause() {
        super.onPause()
        nfcHelper.disableForegroundDispatch()
    }
}
