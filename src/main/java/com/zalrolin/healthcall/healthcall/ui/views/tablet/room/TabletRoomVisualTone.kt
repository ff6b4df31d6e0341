/*
 * Maps each room visual tone to a fixed background and foreground color pair for the tablet room
 * chrome.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.room

import androidx.compose.ui.graphics.Color

enum class TabletRoomVisualTone {
    Normal,
    Degraded,
    Critical,
}

/**
 * The when has no else branch, so adding a tone to the enum stops compilation until that tone gets
 * its own colors here.
 */
fun TabletRoomVisualTone.chromeColors(): TabletRoomChromeColors = when (this) {
    TabletRoomVisualTone.Normal -> TabletRoomChromeColors(
        background = Color(0xFF72D2E7),
        foreground = Color(0xFF074987),
    )

    TabletRoomVisualTone.Degraded -> TabletRoomChromeColors(
        background = Color(0xFFE9ECF1),
        foreground = Color(0xFF697386),
    )

    TabletRoomVisualTone.Critical -> TabletRoomChromeColors(
        background = Color(0xFFF95A4B),
        foreground = Color.White,
    )
}
