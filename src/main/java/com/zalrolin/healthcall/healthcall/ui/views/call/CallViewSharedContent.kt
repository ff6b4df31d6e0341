/*
 * Provides preview lambdas for the calls screen. CallViewContent is rendered with one mock call,
 * with nothing at all, and with one call plus the mock entity list, alongside the resident-choice
 * dialog and a cancel label. Every list preview passes false as the second argument and shares
 * previewEventHandler, so only the call and entity lists change between them.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.callMock
import com.zalrolin.healthcall.healthcall.data.datasource.entityListMock

object CallViewSharedContent {
    /**
     * One mock call with an empty entity list, the baseline the next two previews vary from.
     */
    internal val singleCallPreview: @Composable () -> Unit = {
        CallViewContent(
            listOf(callMock),
            false,
            emptyList(),
            previewEventHandler
        )
    }

    /**
     * Empty state: no calls and no entities.
     */
    internal val emptyPreview: @Composable () -> Unit = {
        CallViewContent(
            emptyList(),
            false,
            emptyList(),
            previewEventHandler
        )
    }

    /**
     * Same single call as the first preview, but with the mock entity list filled in.
     */
    internal val singleCallWithEntitiesPreview: @Composable () -> Unit = {
        CallViewContent(
            listOf(callMock),
            false,
            entityListMock,
            previewEventHandler
        )
    }

    /**
     * Both callbacks are no-ops, so the dialog's actions do nothing here.
     */
    internal val chooseResidentsDialogPreview: @Composable () -> Unit = {
        ChooseResidentsDialog(
            entityListMock,
            {},
            {}
        )
    }

    /**
     * Declared on RowScope, so it can only run inside a Row-scoped content slot.
     */
    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cancel)
        )
    }
}
