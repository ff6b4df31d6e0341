/*
 * Hosts the profile screen in Compose. It renders ProfileView inside the app theme. Navigating
 * back closes the activity. Logout asks the repository to log out and restarts the app from that
 * call's completion callback. Full-screen mode is re-applied each time the window regains focus.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.services.GroovitRepository
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class ProfileActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The preference helper is initialised before setContent, so it is ready before the
        // composition is built.
        SharedPreferenceHelper.init(this)
        setContent {
            HealthcallTheme {
                ProfileView(
                    this,
                    onNavigateBack = { finish() },
                    onLogout = {
                        GroovitRepository.logout { AppUtils.restartApp(this) }
                    }
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Full-screen mode is re-applied on every focus gain, not once in onCreate.
        if (hasFocus) {
            // Configurer l'immersion complète lorsque la fenêtre obtient le focus
            AppUtils.setFullScreen(this)
        }
    }
}
