/*
 * Describes one action awaiting badge confirmation, with optional resident and a purpose
 * defaulting to ACTION_CONFIRMATION.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

data class TabletActionConfirmationRequest(
    val id: Long,
    val actionId: String,
    val actionLabel: String,
    val residentId: String?,
    val residentName: String?,
    val purpose: TabletBadgePromptPurpose = TabletBadgePromptPurpose.ACTION_CONFIRMATION,
)
