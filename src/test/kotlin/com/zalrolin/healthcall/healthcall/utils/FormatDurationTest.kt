/*
 * Checks formatDuration in French on minute counts: at most two adjacent units are shown, and a
 * zero remainder is dropped. For example, 1500 min is 25 h, giving "1 j 1 h", while 11000 min is 7
 * days 15 h 20 min and gives only "1 sem." because its day remainder is zero.
 */
package com.zalrolin.healthcall.healthcall.utils

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "fr")
class FormatDurationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun minutesBecomeTheLargestUnitsWithTheirRemainder() {
        assertEquals("45 min", formatDuration(context, 45))
        assertEquals("2 h 15", formatDuration(context, 135))
        assertEquals("2 h", formatDuration(context, 120))
        assertEquals("1 j 1 h", formatDuration(context, 1500))
        assertEquals("1 sem.", formatDuration(context, 11000))
        assertEquals("1 sem. 2 j", formatDuration(context, 60 * 24 * 9))
    }
}
