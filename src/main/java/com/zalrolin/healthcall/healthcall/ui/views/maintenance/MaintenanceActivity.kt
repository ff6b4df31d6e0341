/*
 * Hosts the maintenance screen in a Compose activity themed by the dark-mode setting, and closes
 * the activity when the screen's back action fires. SharedPreferenceHelper is initialised before
 * content is set, and full-screen mode is reapplied whenever the window regains focus.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class MaintenanceActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SharedPreferenceHelper.init(this)

        setContent {
            val isDarkMode = AppUtils.isDarkMode(this)
            HealthcallTheme(darkTheme = isDarkMode) {
                // Remembered so recompositions pass the same finish reference rather than a new
                // one.
                val finish = remember(this) { this::finish }
                MaintenanceScreen(onBackClick = finish)
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) AppUtils.setFullScreen(this)
    }
}
