/*
 * Immutable value holding a notification's text, with an image URL that defaults to null.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.notifications

data class TabletNotificationContent(
    val title: String,
    val message: String,
    val imageUrl: String? = null
)
