/*
 * Draft with an empty comment, audio and photo token, and a null photo URL.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech

data class TabletTechDraft(
    val comment: String = "",
    val audio: String = "",
    val photoToken: String = "",
    val photoUrl: String? = null
)
