package com.zalrolin.healthcall.healthcall.ui.views.call

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.callMock
import com.zalrolin.healthcall.healthcall.data.datasource.entityListMock

object ComposableSingletonsCallView {
    internal val lambda1263587636: @Composable () -> Unit = {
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
    internal val lambda1346665017: @Composable () -> Unit = {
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
    internal val lambda1605487386: @Composable () -> Unit = {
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
    internal val lambda1103901526: @Composable () -> Unit = {
        ChooseResidentsDialog(
            entityListMock,
            {},
            {}
        )
    }

    /**
     * Declared on RowScope, so it can only run inside a Row-scoped content slot.
     */
    internal val lambda200187117: @Composable RowScope.() -> Unit = {
        Text(
            stringResource(R.string.cancel)
        )
    }
}
