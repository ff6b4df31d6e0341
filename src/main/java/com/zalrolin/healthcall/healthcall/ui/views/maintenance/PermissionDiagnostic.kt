/*
 * Pairs a permission's display label and technical name with its granted state.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

internal data class PermissionDiagnostic(
    val label: String,
    val technicalName: String,
    val granted: Boolean
)
