package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.residentsTest
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

// Shared composable lambdas for the roadmap list screen and its previews.
internal object ComposableSingletonsRoadmapListView {

    /**
     * RowScope receiver lets this text fill slots that lay their content out in a row.
     */
    val `lambda$953578789`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.retry)
        )
    }

    val `lambda$500220651`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.search)
        )
    }

    /**
     * A null contentDescription leaves this icon out of accessibility announcements.
     */
    val `lambda$1796675565`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    val `lambda$-307142389`: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Mic, contentDescription = "Record Voice", tint = MaterialTheme.colorScheme.onSurface)
    }

    val `lambda$171615688`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Sort, contentDescription = null)
    }

    val `lambda$-1651235923`: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.sort_options_title)
        )
    }

    /**
     * Renders the sort options title above inside HealthcallTheme so it picks up the app colours
     * and typography.
     */
    val `lambda$403671306`: @Composable () -> Unit = {
        HealthcallTheme (
            content = `lambda$-1651235923`,
        )
    }

    val `lambda$-592937396`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.apply)
        )
    }

    val `lambda$1977187662`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    /**
     * The scaffold padding is ignored, so this content is not inset by it; the list is filled with
     * the residentsTest sample data.
     */
    val `lambda$1760135248`: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = residentsTest
        )
    }

    /**
     * An empty resident list with the "Roadmap" stream type shows the screen with nothing to list.
     */
    val `lambda$1730346555`: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = listOf(),
            streamType = "Roadmap",)
    }

    /**
     * Same empty roadmap list, with voiceMessage enabled.
     */
    val `lambda$-1579972118`: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = listOf(),
            streamType = "Roadmap",
            voiceMessage = true)
    }

    /**
     * Same empty roadmap list, with failureType set to "network_error".
     */
    val `lambda$-1858534346`: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = listOf(),
            streamType = "Roadmap",
            failureType = "network_error")
    }
}
