/*
 * Shows CareAiView inside HealthcallTheme as the activity's whole content, and switches the window
 * back to full-screen each time it regains focus.
 */
package com.zalrolin.healthcall.healthcall.ui.views.careAi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class CareAiActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContent {
            HealthcallTheme {
                CareAiView()
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Losing focus does nothing, and full-screen is set again on every regain rather than once
        // in onCreate.
        if (hasFocus) {
            AppUtils.setFullScreen(this)
        }
    }
}
