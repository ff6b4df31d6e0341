/*
 * Names one preference file and maps its keys to values of any type.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

internal data class PreferenceFile(
    val name: String,
    val entries: Map<String, *>
)
