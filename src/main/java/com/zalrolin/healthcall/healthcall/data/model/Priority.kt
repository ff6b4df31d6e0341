/*
 * Ranks with a string code and a localized label resolved inside composition.
 */
package com.zalrolin.healthcall.healthcall.data.model

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalrolin.healthcall.healthcall.R

enum class Priority(val code: String, @StringRes val labelRes: Int) {

    LOW("1", R.string.priority_low),
    MEDIUM("2", R.string.priority_medium),
    HIGH("3", R.string.priority_high);

    @Composable
    fun label(): String = stringResource(labelRes)

    companion object {
        // Linear lookup by code; any code other than "1", "2" or "3" returns null rather than
        // throwing.
        fun fromCode(code: String): Priority? =
            entries.find { it.code == code }
    }
}
