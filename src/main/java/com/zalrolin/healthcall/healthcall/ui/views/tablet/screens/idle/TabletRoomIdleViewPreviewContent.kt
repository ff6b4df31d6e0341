/*
 * Provides ready-made composable lambdas that render TabletRoomIdleView from TabletRoomMockGateway
 * data in several states. Each lambda loads a room, builds a TabletActionListState with isLoading
 * false and a retry that does nothing, then draws the view. backupAlertPreview reuses
 * room122Preview under a CompositionLocalProvider, so those two always share the same room and
 * actions.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.idle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.LocalTabletBackupAlertActive

/**
 * The members are internal vals of function type rather than functions, so callers in the module
 * can pass them around as content lambdas.
 */
object TabletRoomIdleViewPreviewContent {
    /**
     * This is the only lambda that supplies collaborators: two care staff entries whose
     * clientNumber, personnelList and urlPhoto are empty strings. The other lambdas omit
     * collaborators, so TabletRoomIdleView's default for that parameter applies to them.
     */
    internal val room122WithCollaboratorsPreview: @Composable () -> Unit = {
        val roomContext = TabletRoomMockGateway.loadRoom(roomNumber = "122")
        val availableActions = TabletRoomMockGateway.loadIdleActionsPreview()

        TabletRoomIdleView(
            roomNumber = "122",
            roomContext = roomContext,
            actionsState = TabletActionListState(
                actions = availableActions,
                isLoading = false,
                error = null,
                retry = {},
            ),
            collaborators = listOf(
                Collaborator(
                    personnelCode = "525287",
                    clientNumber = "",
                    personnelList = "",
                    service = "Soins",
                    username = "Léa Martin",
                    fonction = "IDE",
                    sexe = "F",
                    urlPhoto = "",
                ),
                Collaborator(
                    personnelCode = "525288",
                    clientNumber = "",
                    personnelList = "",
                    service = "Soins",
                    username = "Thomas Bernard",
                    fonction = "Aide-soignant",
                    sexe = "M",
                    urlPhoto = "",
                ),
            ),
        )
    }

    /**
     * This has the same shape as room122Preview. "102" is passed both to loadRoom and as
     * roomNumber, so the header number and the loaded room context refer to the same room.
     */
    internal val room102Preview: @Composable () -> Unit = {
        val room = TabletRoomMockGateway.loadRoom(roomNumber = "102")
        val actions = TabletRoomMockGateway.loadIdleActionsPreview()

        TabletRoomIdleView(
            roomNumber = "102",
            roomContext = room,
            actionsState = TabletActionListState(
                actions = actions,
                isLoading = false,
                error = null,
                retry = {},
            ),
        )
    }

    /**
     * backupAlertPreview renders this lambda, so any edit here changes that preview too.
     */
    internal val room122Preview: @Composable () -> Unit = {
        val room = TabletRoomMockGateway.loadRoom(roomNumber = "122")
        val actions = TabletRoomMockGateway.loadIdleActionsPreview()

        TabletRoomIdleView(
            roomNumber = "122",
            roomContext = room,
            actionsState = TabletActionListState(
                actions = actions,
                isLoading = false,
                error = null,
                retry = {},
            ),
        )
    }

    /**
     * room122Preview is passed as the content lambda itself, not called.
     * LocalTabletBackupAlertActive therefore reads true only for composables inside that content.
     */
    internal val backupAlertPreview: @Composable () -> Unit = {
        CompositionLocalProvider(
            LocalTabletBackupAlertActive provides true,
            content = room122Preview,
        )
    }

    /**
     * Error state: residents are cleared through copy, the action list is empty, and the
     * action error carries "Indisponible". retry does nothing here.
     */
    internal val actionsErrorPreview: @Composable () -> Unit = {
        val room = TabletRoomMockGateway.loadRoom(roomNumber = "122").copy(
            residents = emptyList(),
        )
        TabletRoomIdleView(
            roomNumber = "122",
            roomContext = room,
            actionsState = TabletActionListState(
                actions = emptyList(),
                isLoading = false,
                error = "Indisponible",
                retry = {},
            ),
        )
    }
}
