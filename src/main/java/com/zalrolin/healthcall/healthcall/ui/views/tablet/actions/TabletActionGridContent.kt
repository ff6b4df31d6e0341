/*
 * Holds the retry button's label as one composable lambda, which TabletActionsError passes as its
 * Button content.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.actions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object TabletActionGridContent {
    /**
     * One shared instance, so every retry button receives identical content.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = { Text("Réessayer") }
}
