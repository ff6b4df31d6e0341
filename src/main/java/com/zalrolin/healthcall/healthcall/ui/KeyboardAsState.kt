/*
 * Tracks whether the soft keyboard is showing. It listens to global layout changes on the current
 * view and compares the area hidden below the visible frame with the root view height. The
 * listener is added in a DisposableEffect keyed on the view and removed on dispose, so a new view
 * replaces the old listener.
 */
package com.zalrolin.healthcall.healthcall.ui

import android.graphics.Rect
import android.view.ViewTreeObserver

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalView

@Composable
fun keyboardAsState(): State<KeyboardState> {
    val keyboardState = remember { mutableStateOf(KeyboardState.Closed) }
    val view = LocalView.current
    DisposableEffect(view) {
        val onGlobalListener = ViewTreeObserver.OnGlobalLayoutListener {
            val rect = Rect()

            view.getWindowVisibleDisplayFrame(rect)
            val screenHeight = view.rootView.height

            // Height hidden below the visible frame, taken as the keyboard height
            val keypadHeight = screenHeight - rect.bottom

            // Open when more than 15 percent is hidden; for example, a root of 2000 px with bottom
            // at 1600 hides 400, which is above 300.
            keyboardState.value = if (keypadHeight > screenHeight * 0.15) {
                KeyboardState.Opened
            } else {
                KeyboardState.Closed
            }
        }
        val viewTreeObserver = view.viewTreeObserver
        viewTreeObserver.addOnGlobalLayoutListener(onGlobalListener)

        onDispose {
            viewTreeObserver.removeOnGlobalLayoutListener(onGlobalListener)
        }
    }

    return keyboardState
}
