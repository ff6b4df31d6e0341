/*
 * Supplies the header's date and time strings, formatted in French, and recomposes callers each
 * minute through the state held by rememberTabletDateTime.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Date and time as the tablet header shows them, e.g. "mer. 22/04/26" and "15:54".
 */
data class TabletDateTime(
    val date: String,
    val time: String
)

/**
 * The current date and time, refreshed at each new minute.
 */
@Composable
fun rememberTabletDateTime(): TabletDateTime {
    var dateTime by remember { mutableStateOf(currentTabletDateTime()) }
    /**
     * Keyed on Unit, the loop starts once and stops when the caller leaves composition.
     */
    LaunchedEffect(Unit) {
        while (true) {
            // Sleeps until the next whole minute, e.g. 20.5s into a minute it waits 39.5s, so
            // updates land on minute changes instead of drifting.
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            dateTime = currentTabletDateTime()
        }
    }
    return dateTime
}

private fun currentTabletDateTime(): TabletDateTime {
    val now = Date()
    return TabletDateTime(
        date = SimpleDateFormat("EEE dd/MM/yy", Locale.FRENCH).format(now),
        time = SimpleDateFormat("HH:mm", Locale.FRENCH).format(now)
    )
}
