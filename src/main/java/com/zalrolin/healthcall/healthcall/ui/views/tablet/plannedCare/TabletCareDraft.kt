package com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare

/**
 * Every field defaults to empty, so a new draft holds no comment, audio or photo.
 */
data class TabletCareDraft(
    val comment: String = "",
    val audio: String = "",
    val photoToken: String = "",
    val photoUrl: String? = null
)
