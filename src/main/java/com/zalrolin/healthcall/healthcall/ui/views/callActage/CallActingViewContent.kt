/*
 * Holds the fixed composable pieces of the call enactment screen: title, back icon, prompt text,
 * and the cancel and validate labels. It also holds preview renders of CallActageView. Every
 * preview builds the same CALLING call through createCall with the mock entity list. The first one
 * omits the act list and passes ten integers as the last createCall argument. The rest pass three
 * integers and one mock actage list each: comment, photo, both or none required, or photo
 * disabled. Only a no-op cancel callback is supplied, so nothing in a preview leaves the screen.
 */
package com.zalrolin.healthcall.healthcall.ui.views.callActage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.actageListBothRequired
import com.zalrolin.healthcall.healthcall.data.datasource.actageListCommentRequired
import com.zalrolin.healthcall.healthcall.data.datasource.actageListNoneRequired
import com.zalrolin.healthcall.healthcall.data.datasource.actageListPhotoDisabled
import com.zalrolin.healthcall.healthcall.data.datasource.actageListPhotoRequired
import com.zalrolin.healthcall.healthcall.data.datasource.entityListMock
import com.zalrolin.healthcall.healthcall.data.model.CallStatus
import com.zalrolin.healthcall.healthcall.data.model.createCall

import java.time.Duration
import java.time.LocalTime

/**
 * These top-level lambdas are created once and shared by every caller, rather than rebuilt on each
 * composition.
 */
internal val actageTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.actage_title))
}

/**
 * The localized content description lets accessibility services announce the back action. Without
 * it, the arrow icon would have no spoken label.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(
        painter = painterResource(R.drawable.arrow_back),
        contentDescription = stringResource(R.string.back),
    )
}

/**
 * onSurface is the theme color meant for content drawn over surface backgrounds, so the text
 * follows light and dark schemes.
 */
internal val chooseActageText: @Composable () -> Unit = {
    Text(
        text = stringResource(R.string.choose_actage),
        color = MaterialTheme.colorScheme.onSurface
    )
}

/**
 * The RowScope receiver lets this lambda fill RowScope content slots, such as a Material3 button's
 * content. The explicit primary color and underline set it apart from validateButton, which keeps
 * the slot's default text style.
 */
internal val cancelButton: @Composable RowScope.() -> Unit = {
    Text(
        stringResource(R.string.cancel),
        style = TextStyle(
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline
        )
    )
}

/**
 * Same RowScope receiver as cancelButton. No style is given, so the text takes whatever its
 * enclosing slot provides.
 */
internal val validateButton: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.validate))
}

// Preview relying on the view's default actage list
internal val previewWithAllRequirements: @Composable () -> Unit = {
    CallActageView(
        createCall(
            entityListMock,
            CallStatus.CALLING,
            Duration.ofSeconds(60),
            "Chambre",
            1,
            "205",
            LocalTime.of(16, 58),
            "Chambre",
            "Actage",
            listOf(1,2,3,4,5,6,7,8,9,10),
        ),
        onCancel = { },
    )
}

/**
 * Only the actage list differs across the previews from here on, and the call fields stay the
 * same, so each render isolates one requirement variant.
 */
internal val previewCommentRequired: @Composable () -> Unit = {
    CallActageView(
        createCall(
            entityListMock,
            CallStatus.CALLING,
            Duration.ofSeconds(60),
            "Chambre",
            1,
            "205",
            LocalTime.of(16, 58),
            "Chambre",
            "Actage",
            listOf(1,2,3),
        ),
        actageListCommentRequired,
        { },
    )
}

/**
 * From here the act list goes in positionally as the second argument and the no-op lambda as the
 * third. The first preview named its onCancel instead.
 */
internal val previewPhotoRequired: @Composable () -> Unit = {
    CallActageView(
        createCall(
            entityListMock,
            CallStatus.CALLING,
            Duration.ofSeconds(60),
            "Chambre",
            1,
            "205",
            LocalTime.of(16, 58),
            "Chambre",
            "Actage",
            listOf(1,2,3),
        ),
        actageListPhotoRequired,
        { },
    )
}

/**
 * Combines the two requirements that the previous two previews show separately, using
 * actageListBothRequired.
 */
internal val previewBothRequired: @Composable () -> Unit = {
    CallActageView(
        createCall(
            entityListMock,
            CallStatus.CALLING,
            Duration.ofSeconds(60),
            "Chambre",
            1,
            "205",
            LocalTime.of(16, 58),
            "Chambre",
            "Actage",
            listOf(1,2,3),
        ),
        actageListBothRequired,
        { },
    )
}

/**
 * Baseline with no requirement, for comparing against the required variants.
 */
internal val previewNoneRequired: @Composable () -> Unit = {
    CallActageView(
        createCall(
            entityListMock,
            CallStatus.CALLING,
            Duration.ofSeconds(60),
            "Chambre",
            1,
            "205",
            LocalTime.of(16, 58),
            "Chambre",
            "Actage",
            listOf(1,2,3),
        ),
        actageListNoneRequired,
        { },
    )
}

/**
 * The one list here whose name marks a feature as disabled rather than required.
 */
internal val previewPhotoDisabled: @Composable () -> Unit = {
    CallActageView(
        createCall(
            entityListMock,
            CallStatus.CALLING,
            Duration.ofSeconds(60),
            "Chambre",
            1,
            "205",
            LocalTime.of(16, 58),
            "Chambre",
            "Actage",
            listOf(1,2,3),
        ),
        actageListPhotoDisabled,
        { },
    )
}
