/*
 * Zero-argument callback that forwards each invocation to the handler's profile click.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

private class ProfileClickAction(private val eventHandler: CallViewEventHandler) : () -> Unit {
    override fun invoke() {
        eventHandler.onProfileClick()
    }
}
