/*
 * Shows the planned-tech list for the Entity passed in the launching intent, building
 * TechListViewModel through TechListViewModelFactory and rendering TechListView inside
 * HealthcallTheme. An NfcHelper created in onCreate passes tag data to NfcHelper.defaultCallback
 * with the battery view model, and its callback asks the tech-list view model to reload user
 * presence. Foreground NFC dispatch is switched on in onResume and off in onPause, and NFC intents
 * reaching the running activity go through onNewIntent.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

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

class TechListActivity : ComponentActivity() {
    private lateinit var techListViewModel: TechListViewModel

    private var selectedDeviceUuid = mutableStateOf<String?>(null)

    private lateinit var nfcHelper: NfcHelper

    private val batteryStatusViewModel: BatteryStatusViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // API 33 and later use the typed overload; older versions need the deprecated one. Without
        // an ENTITY extra, entity is null and the themed content stays empty.
        val entity = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra("ENTITY", Entity::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Entity>("ENTITY")
        }

        val user = UserManager.getUser()

        Log.e("UserMainActivity", "$user")
        // With no stored user, selectedDeviceUuid keeps its null default.
        if (user != null) {
            selectedDeviceUuid.value = user.deviceId
        }

        // nfcHelper is lateinit, so it must be assigned here before the handleIntent call below
        // and before onResume or onPause use it.
        nfcHelper =
            NfcHelper(this) { data ->
                NfcHelper.defaultCallback(this, data, batteryStatusViewModel, { _, _ ->
                    Log.d("NFCDEBUG", "Call load is user present")
                    // The isInitialized check avoids an UninitializedPropertyAccessException when
                    // a tag is read before setContent runs or when entity was null.
                    if (::techListViewModel.isInitialized) techListViewModel.loadIsUserPresent()
                })
            }

        //Intent if app is open by NFC
        nfcHelper.handleIntent(intent)

        setContent {
            HealthcallTheme (
                darkTheme = AppUtils.isDarkMode(this)
            ) {
                if (entity != null) {
                    val factory = TechListViewModelFactory(entity)
                    // This is the only assignment of techListViewModel, and it runs only when the
                    // intent carries an ENTITY extra. The NFC callback in onCreate reads it only
                    // once it is assigned; the view model loads the presence itself when created.
                    techListViewModel =
                        ViewModelProvider(this, factory)[TechListViewModel::class.java]
                    TechListView(
                        onQuit = {
                            finish()
                        },
                        techListViewModel = techListViewModel
                    )
                }
            }
        }
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleNfcIntent(intent)
    }

    // Gestion de l'intent pour les annonces NFC
    private fun handleNfcIntent(intent: Intent) {
        // Intents with other actions are ignored here, whereas onCreate passes its launching
        // intent to the helper without this check.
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
            // Full screen is reapplied each time the window regains focus, not just once.
            AppUtils.setFullScreen(this)
        }
    }

    override fun onResume() {
        super.onResume()
        nfcHelper.enableForegroundDispatch()
    }

    override fun onPause() {
        super.onPause()
        // Android requires foreground dispatch to be disabled before the activity leaves the
        // foreground, so this mirrors the enable call in onResume.
        nfcHelper.disableForegroundDispatch()
    }

}
