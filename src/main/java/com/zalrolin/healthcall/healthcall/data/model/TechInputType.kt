/*
 * Maps codes "1" to "3" to an input's disabled, optional or required state, with a label resolved
 * during composition.
 */
package com.zalrolin.healthcall.healthcall.data.model

import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zalrolin.healthcall.healthcall.R

enum class TechInputType(
    val code: String,
    @param:StringRes val labelRes: Int
) {
    DISABLED("1", R.string.input_disabled),
    OPTIONAL("2", R.string.input_optional),
    REQUIRED("3", R.string.input_required);

    @Composable
    fun label(): String = stringResource(labelRes)

    companion object {
        // An unrecognized code returns null instead of a default state.
        fun fromCode(code: String): TechInputType? = entries.firstOrNull { it.code == code }
    }
}
