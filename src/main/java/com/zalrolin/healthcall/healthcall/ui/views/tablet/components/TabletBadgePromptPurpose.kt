/*
 * Why a badge prompt is shown: to confirm an action or because presence is required.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

enum class TabletBadgePromptPurpose {
    ACTION_CONFIRMATION,
    PRESENCE_REQUIRED,
}
