/*
 * Phone call flow is either idle or loading its options.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actions

internal enum class PhoneCallState {
    Idle,
    LoadingOptions
}
