/*
 * Stages of a confirmation: awaiting a badge, verifying, succeeded or failed.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

enum class TabletActionConfirmationStatus {
    WAITING_FOR_BADGE,
    VERIFYING,
    SUCCESS,
    FAILURE,
}
