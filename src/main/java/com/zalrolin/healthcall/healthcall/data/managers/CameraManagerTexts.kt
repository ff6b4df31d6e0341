/*
 * Holds four prebuilt Compose text slots, each showing one string resource for the camera
 * permission screens. The two RowScope lambdas are cast to Function3 so they fit button content
 * slots. The two receiverless ones are cast to Function2 for title and message slots. Each is
 * built once, when the object is first used, and then shared.
 */
package com.zalrolin.healthcall.healthcall.data.managers

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import com.zalrolin.healthcall.healthcall.R

/**
 * The casts below cannot be checked at runtime because generic type arguments are erased.
 */
@Suppress("UNCHECKED_CAST")
internal object CameraManagerTexts {
    /**
     * A RowScope lambda is invoked with its receiver plus the Composer and a changed-flags Int,
     * hence Function3.
     */
    internal val goToSettingsButtonText = composableLambdaInstance(
        1527973935,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(id = R.string.go_to_settings_button))
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * Has the same RowScope shape as goToSettingsButtonText, so it fills the same kind of button
     * content slot.
     */
    internal val retryButtonText = composableLambdaInstance(
        -2099611471,
        false,
        @Composable { _: RowScope ->
            Text(stringResource(id = R.string.retry))
        },
    ) as Function3<RowScope, Composer, Int, Unit>

    /**
     * With no receiver, only the Composer and the changed-flags Int remain, so this is Function2.
     */
    internal val permissionRequiredTitle = composableLambdaInstance(
        -184836490,
        false,
        @Composable {
            // No style is given, so the text takes the current LocalTextStyle of whichever slot
            // hosts it.
            Text(
                text = stringResource(
                    id = R.string.camera_permission_required_title
                ),
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * Has the same Function2 shape as permissionRequiredTitle, so it fits the same slot kind, for
     * example a dialog text slot.
     */
    internal val permissionBlockedMessage = composableLambdaInstance(
        -1998629193,
        false,
        @Composable {
            Text(
                text = stringResource(
                    id = R.string.camera_permission_blocked_message
                ),
            )
        },
    ) as Function2<Composer, Int, Unit>
}
