/*
 * Hosts the app's MainView in a bare ComponentActivity so Compose tests can show it without
 * MainActivity. It also tears such activities down so that no test leaves queued UI work behind.
 * showMainView records each controller in a file-level list that closeMainViews empties, so every
 * test using it must call closeMainViews afterwards; close serves any other controller.
 */
package com.zalrolin.healthcall.healthcall.ui

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.zalrolin.healthcall.healthcall.data.model.CareAiDeepLink
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Controllers built by showMainView and not yet closed, shared by every test in the JVM.
 */
private val shown = mutableListOf<ActivityController<ComponentActivity>>()

/** MainView as MainActivity shows it; link plays MainActivity's pending healthcall://careai link. */
fun showMainView(link: MutableState<CareAiDeepLink?> = mutableStateOf(null)): ComponentActivity {
    val controller = Robolectric.buildActivity(ComponentActivity::class.java).create()
    shown += controller
    ThemePreferences.init(controller.get())
    controller.get().setContent {
        HealthcallTheme {
            // remember keeps one view model for the composition; its device uuid state starts from
            // the stored preference and is null when none is saved.
            val model = remember { MainViewModel(mutableStateOf(SharedPreferenceHelper.getString("deviceUuid", null))) }
            // The version and build given here are shown on screen as "1.2.35-tablet (51)". The
            // lambda clears the link once MainView has consumed it.
            MainView(false, "1.2.35-tablet", "51", model, link.value) { link.value = null }
        }
    }
    // Content is set after create but before start, resume and visible, so the composition exists
    // when the window is shown.
    return controller.start().resume().visible().get()
}

/**
 * Destroys what showMainView showed. Its views leave the window, so their compositions are
 * disposed, and the main looper then runs what that left for Compose's UI dispatcher: work left
 * queued there when Robolectric resets the looper is never run, and no later test gets idle.
 */
fun closeMainViews() {
    shown.forEach { close(it) }
    shown.clear()
}

/** The same for any activity a test built. */
fun close(controller: ActivityController<out Activity>) {
    controller.get().findViewById<ViewGroup>(android.R.id.content)?.removeAllViews()
    controller.pause().stop().destroy()
    // Idling the looper for one second of its clock also runs delayed tasks that fall due within
    // that second.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
}
