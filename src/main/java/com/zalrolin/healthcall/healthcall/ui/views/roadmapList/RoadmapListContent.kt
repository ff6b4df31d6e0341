/*
 * Gathers the fixed slot contents of the roadmap list screen: the search field's label and icons,
 * the sort button icon, the sort dialog's title and button labels, and the retry label. It also
 * holds four preview bodies that call RoadmapListView with sample inputs. RoadmapListView passes
 * these values straight into OutlinedTextField, IconButton, Button, TextButton and AlertDialog
 * slots, so each lambda's receiver matches its slot. The previews all take the scaffold's
 * PaddingValues and differ only in the arguments they pass.
 */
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
internal object RoadmapListContent {

    /**
     * RowScope receiver lets this text fill slots that lay their content out in a row.
     */
    val retryButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.retry)
        )
    }

    /**
     * Used as the search field's label, so the outlined field moves it above the text once the
     * field is focused or filled.
     */
    val searchLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.search)
        )
    }

    /**
     * A null contentDescription leaves this icon out of accessibility announcements.
     */
    val searchIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Default.Search, contentDescription = null)
    }

    /**
     * Drawn only as the trailing IconButton's content when voice search is on; unlike the search
     * icon it carries a description and an explicit onSurface tint.
     */
    val micIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.Rounded.Mic, contentDescription = "Record Voice", tint = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * The auto-mirrored sort icon is flipped in right-to-left layouts; like the search icon, it
     * has no description.
     */
    val sortIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.Sort, contentDescription = null)
    }

    /**
     * Kept separate from sortOptionsTitle so the unthemed text can be handed as content to
     * HealthcallTheme.
     */
    val sortOptionsTitleText: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.sort_options_title)
        )
    }

    /**
     * Renders the sort options title above inside HealthcallTheme so it picks up the app colours
     * and typography.
     */
    val sortOptionsTitle: @Composable () -> Unit = {
        HealthcallTheme (
            content = sortOptionsTitleText,
        )
    }

    /**
     * Takes RowScope because it fills the Apply TextButton's content in the sort dialog, beside
     * cancelButtonText below.
     */
    val applyButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.apply)
        )
    }

    val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.cancel)
        )
    }

    /**
     * The scaffold padding is ignored, so this content is not inset by it; the list is filled with
     * the residentsTest sample data.
     */
    val residentsPreview: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = residentsTest
        )
    }

    /**
     * An empty resident list with the "Roadmap" stream type shows the screen with nothing to list.
     */
    val emptyRoadmapPreview: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = listOf(),
            streamType = "Roadmap",)
    }

    /**
     * Same empty roadmap list, with voiceMessage enabled.
     */
    val voiceMessagePreview: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = listOf(),
            streamType = "Roadmap",
            voiceMessage = true)
    }

    /**
     * Same empty roadmap list, with failureType set to "network_error".
     */
    val networkErrorPreview: @Composable (PaddingValues) -> Unit = { _ ->
        RoadmapListView(
            residents = listOf(),
            streamType = "Roadmap",
            failureType = "network_error")
    }
}
