/*
 * One preference value with its key and the file holding it.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

internal data class PreferenceEntry(
    val fileName: String,
    val key: String,
    val value: Any
)
