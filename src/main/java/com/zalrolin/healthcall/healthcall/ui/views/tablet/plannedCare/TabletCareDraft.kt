package com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedCare

/**
 * Every field defaults to empty, so a new draft holds no comment, audio or photo.
 */
data class TabletCareDraft(
    val comment: String = "",
    val audio: String = "",
    val photoToken: String = "",
    val photoUrl: String? = null
) {
    // A draft counts as answered once it holds a comment, an audio or a photo token.
    val hasResponse: Boolean get() = comment.isNotBlank() || audio.isNotBlank() || photoToken.isNotBlank()
}
