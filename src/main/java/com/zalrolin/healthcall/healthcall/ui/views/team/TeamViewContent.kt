package com.zalrolin.healthcall.healthcall.ui.views.team

import androidx.compose.runtime.Composable

/**
 * Holds one shared lambda instance, so callers reuse it instead of creating a new one each time.
 */
internal object TeamViewContent {
    // Shared composable lambda that shows the team view with its default arguments
    internal val defaultTeamView: @Composable () -> Unit = {
        TeamView()
    }
}
