/*
 * Holds a background color and a foreground color together as one value.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.room

import androidx.compose.ui.graphics.Color

data class TabletRoomChromeColors(
    val background: Color,
    val foreground: Color,
)
