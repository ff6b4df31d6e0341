/*
 * Waits for pointer events endlessly, discarding each, until the enclosing coroutine is cancelled.
 */
package com.zalrolin.healthcall.healthcall.ui.views.login

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

internal suspend fun AwaitPointerEventScope.awaitPointerEventsForever() {
    while (true) {
        awaitPointerEvent()
    }
}
