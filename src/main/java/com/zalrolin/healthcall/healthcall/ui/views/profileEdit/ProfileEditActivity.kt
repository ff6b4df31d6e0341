/*
 * Shows the profile edit screen in Compose, passing the dark-mode state from AppUtils to the
 * theme. Back and cancel both just finish without setting a result, so the caller receives the
 * default canceled result. Validate sets RESULT_OK before finishing, which lets the launching
 * screen recognise a confirmed edit.
 */
package com.zalrolin.healthcall.healthcall.ui.views.profileEdit

import android.app.Activity.RESULT_OK
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.utils.AppUtils

class ProfileEditActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            // Unlike the profile screen, this activity passes the dark-mode flag to the theme
            // explicitly.
            HealthcallTheme(AppUtils.isDarkMode(this)) {
                ProfileEditView(
                    onNavigateBack = { finish() },
                    onCancel = { finish() },
                    onValidate = {
                        setResult(RESULT_OK)
                        finish()
                    }
                )
            }
        }
    }
    
    /**
     * Full-screen mode is restored whenever the window regains focus.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Configurer l'immersion complète lorsque la fenêtre obtient le focus
            AppUtils.setFullScreen(this)
        }
    }
}
