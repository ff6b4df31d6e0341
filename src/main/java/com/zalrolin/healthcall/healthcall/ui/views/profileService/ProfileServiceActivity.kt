/*
 * Shows the profile service screen inside the app theme through Compose. Back, cancel and validate
 * all just finish the activity, and full-screen mode is set again each time the window gains
 * focus.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileService

import android.annotation.SuppressLint
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class ProfileServiceActivity : ComponentActivity() {
    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            HealthcallTheme {
                // Back, cancel and validate all just finish this activity.
                ProfileServiceView(
                    onNavigateBack = { finish() },
                    onCancel = { finish() },
                    onValidate = { finish() }
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Only on gaining focus, so full-screen is restored after a dialog or another app has
        // taken focus, not when focus is lost.
        if (hasFocus) {
            AppUtils.setFullScreen(this)
        }
    }
}
