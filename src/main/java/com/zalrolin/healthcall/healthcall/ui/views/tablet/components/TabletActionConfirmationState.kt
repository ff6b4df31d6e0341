/*
 * Pairs a confirmation request with its progress, starting at WAITING_FOR_BADGE, plus optional
 * failure text.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

data class TabletActionConfirmationState(
    val request: TabletActionConfirmationRequest,
    val status: TabletActionConfirmationStatus = TabletActionConfirmationStatus.WAITING_FOR_BADGE,
    val failureMessage: String? = null,
)
