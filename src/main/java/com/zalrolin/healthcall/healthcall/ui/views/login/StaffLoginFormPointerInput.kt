/*
 * Pointer-input handler that opens an event scope and waits on pointer events forever, discarding
 * them.
 */
package com.zalrolin.healthcall.healthcall.ui.views.login

import androidx.compose.ui.input.pointer.PointerInputEventHandler

internal val StaffLoginFormPointerInput: PointerInputEventHandler = PointerInputEventHandler {
    awaitPointerEventScope {
        awaitPointerEventsForever()
    }
}
