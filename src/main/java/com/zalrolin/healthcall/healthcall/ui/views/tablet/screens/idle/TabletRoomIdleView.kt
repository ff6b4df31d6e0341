/*
 * Renders the idle screen of a room tablet: a header, a resident panel beside a column of room,
 * name, presence and action cards, and a bottom bar. The composable derives one visual tone and
 * one bottom message from the backup-alert composition local and from the room-info and action
 * errors, and the backup alert outranks both errors. Once loaded, the actions are shown with
 * enabled ones first; while loading or after an error, a loader or an empty weighted spacer takes
 * their place. The previews build room contexts from the mock gateway's room "3", with its
 * residents replaced by named copies.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.idle

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomContext
import com.zalrolin.healthcall.healthcall.data.datasource.TabletRoomMockGateway
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme
import com.zalrolin.healthcall.healthcall.ui.views.tablet.actions.TabletActionListState
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.LocalTabletBackupAlertActive
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletBottomBar
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.idle.TabletIdleActionsGrid
import com.zalrolin.healthcall.healthcall.ui.views.tablet.idle.TabletIdleLoading
import com.zalrolin.healthcall.healthcall.ui.views.tablet.idle.TabletIdlePresenceCard
import com.zalrolin.healthcall.healthcall.ui.views.tablet.idle.TabletIdleResidentPanel
import com.zalrolin.healthcall.healthcall.ui.views.tablet.idle.TabletIdleRoomCard
import com.zalrolin.healthcall.healthcall.ui.views.tablet.idle.TabletIdleNameCard
import com.zalrolin.healthcall.healthcall.ui.views.tablet.room.TabletRoomVisualTone

/**
 * Stateless idle layout. The error strings are only tested for null and are never displayed, and
 * the two click callbacks are forwarded to the header and to the action grid.
 */
@Composable
fun TabletRoomIdleView(
    roomNumber: String,
    roomContext: TabletRoomContext,
    actionsState: TabletActionListState,
    expandedResidentInfo: Boolean = false,
    roomInfoError: String? = null,
    collaborators: List<Collaborator> = emptyList(),
    showCollaboratorEmptyState: Boolean = false,
    collaboratorError: String? = null,
    modifier: Modifier = Modifier,
    onActionClick: () -> Unit = {},
    onPersonnelClick: () -> Unit = {},
) {
    // The same resident list feeds both the side panel and the name card, so the two always show
    // the same people.
    val residents = roomContext.residents
    // Enabled actions first, disabled ones last.
    val actionsSorted = remember(actionsState.actions) {
        // The key is false before true, so enabled actions sort first, and sortedWith is stable,
        // so actions within each group keep their incoming order. The result is recomputed only
        // when the actions list changes by equality.
        actionsState.actions
            .sortedWith(
                compareBy<TabletActionAvailability> { it.button.disabled },
            )
    }
    // Only nullness counts, so an empty error string still marks the room info as degraded.
    val isRoomInfoDegraded = roomInfoError != null
    val isActionsDegraded = actionsState.error != null
    // Reading the composition local here means this screen recomposes when an enclosing
    // CompositionLocalProvider changes the value.
    val hasBackupAlert = LocalTabletBackupAlertActive.current
    // Precedence is backup alert, then any error, then normal. For example, a backup alert
    // together with a room-info error gives Critical, not Degraded.
    val visualTone = if (hasBackupAlert) {
        TabletRoomVisualTone.Critical
    } else if (isRoomInfoDegraded || isActionsDegraded) {
        TabletRoomVisualTone.Degraded
    } else {
        TabletRoomVisualTone.Normal
    }
    // Follows the same precedence as the tone, with the room-info error checked before the action
    // error, so only one message is ever chosen. When nothing applies, the bottom bar is passed
    // null.
    val bottomMessage = if (hasBackupAlert) {
        "Demande de renfort en cours. Une nouvelle présence y mettra fin."
    } else if (roomInfoError != null) {
        "Informations de la chambre indisponibles. Nouvelle tentative automatique dans moins de 2 minutes."
    } else if (actionsState.error != null) {
        "Les actions de la chambre sont momentanément indisponibles. Nouvelle tentative automatique dans moins de 2 minutes."
    } else {
        null
    }
    // True for zero or one collaborator and false for two or more. It is passed to the action grid
    // as its showCount flag.
    val compactBottomCards = collaborators.size <= 1

    // Header, spacers and bottom bar keep their natural heights, and the weighted Row below takes
    // whatever vertical space is left.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(Color.White)
            .padding(horizontal = 16.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Arguments are positional, so their order must match the header's parameter list. The
        // date and time come from rememberTabletDateTime, and the tone is shared with the bottom
        // bar.
        TabletHeader(
            roomNumber,
            collaborators,
            rememberTabletDateTime(),
            onPersonnelClick,
            false,
            visualTone,
        )

        Spacer(
            modifier = Modifier.height(16.dp),
        )

        // weight(1f) makes this row absorb the height between the two 16dp spacers. Without it,
        // the bottom bar would not stay pinned to the bottom.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.Top,
        ) {
                // The panel's weight of 0.42 against 1 for the card column gives it about 0.42 /
                // 1.42, roughly 30% of the row width. The degraded flag is passed to two separate
                // parameters.
                TabletIdleResidentPanel(
                    residents,
                    expandedResidentInfo,
                    isRoomInfoDegraded,
                    isRoomInfoDegraded,
                    modifier = Modifier
                        .weight(0.42f)
                        .fillMaxHeight(),
                )

                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    TabletIdleRoomCard(
                        roomNumber = roomNumber,
                        hasError = isRoomInfoDegraded,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Receives the same arguments as the resident panel, including the degraded
                    // flag passed twice.
                    TabletIdleNameCard(
                        residents,
                        expandedResidentInfo,
                        isRoomInfoDegraded,
                        isRoomInfoDegraded,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // Fixed at 148dp, so the presence card keeps its height whatever the
                    // collaborator count. Only the action area below flexes.
                    TabletIdlePresenceCard(
                        collaborators = collaborators,
                        hasEmptyState = showCollaboratorEmptyState,
                        error = collaboratorError,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(148.dp),
                    )
                    // Loading is checked before error, so a state that is both loading and failed
                    // shows the loader. An action error only reaches the user through the bottom
                    // message.
                    when {
                        actionsState.isLoading -> {
                            TabletIdleLoading(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                            )
                        }

                        actionsState.error != null -> {
                            // The weighted empty spacer fills the slot the grid would take, so the
                            // column keeps the same layout as when the grid is shown.
                            Spacer(
                                modifier = Modifier.weight(1f),
                            )
                        }

                        else -> {
                            // An empty actions list still takes this branch, so the grid is
                            // composed with no items. The grid receives a wrapper lambda that
                            // calls onActionClick.
                            TabletIdleActionsGrid(
                                actions = actionsSorted,
                                showCount = compactBottomCards,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .weight(1f),
                                onActionClick = { onActionClick() },
                            )
                        }
                    }
                }
            }
        Spacer(
            modifier = Modifier.height(16.dp),
        )

        // Receives the same tone as the header, so the top and bottom of the screen always match.
        TabletBottomBar(
            message = bottomMessage,
            tone = visualTone,
        )
    }
}

/**
 * Default arguments apply here: no errors and no collaborators, so the tone is Normal, there is no
 * message, and showCount is true.
 */
@Preview(widthDp = 1200, heightDp = 800, showBackground = true)
@Composable
private fun TabletRoomIdleViewPreview() {
    HealthcallTheme(false) {
        TabletRoomIdleView(
            roomNumber = "3",
            roomContext = tabletPreviewRoomContext(listOf("Alice Durand", "Claire Bernard")),
            actionsState = TabletActionListState(
                actions = emptyList(),
                isLoading = false,
            ),
        )
    }
}

/**
 * With two collaborators, compactBottomCards is false, and the resident info is rendered expanded.
 */
@Preview(widthDp = 1200, heightDp = 800, showBackground = true)
@Composable
private fun TabletRoomIdleTwoResidentsPreview() {
    HealthcallTheme(false) {
        TabletRoomIdleView(
            roomNumber = "3",
            roomContext = tabletPreviewRoomContext(listOf("Alice Durand", "Claire Bernard")),
            expandedResidentInfo = true,
            actionsState = TabletActionListState(actions = emptyList(), isLoading = false),
            collaborators = listOf(
                Collaborator(
                    id = "dr_laurent_id",
                    clientNumber = "residence_id",
                    personnelList = "",
                    service = "Soins",
                    username = "Dr Laurent",
                    fonction = "DOCTOR",
                    sexe = "M",
                    urlPhoto = "",
                ),
                Collaborator(
                    id = "nadia_id",
                    clientNumber = "residence_id",
                    personnelList = "",
                    service = "Soins",
                    username = "Nadia Roux",
                    fonction = "NURSE",
                    sexe = "F",
                    urlPhoto = "",
                ),
            ),
        )
    }
}

/**
 * Providing true for the alert local forces the Critical tone and the backup message. The header
 * shows room "305" while the context is still built from mock room "3".
 */
@Preview(widthDp = 1200, heightDp = 800, showBackground = true)
@Composable
private fun TabletRoomIdleBackupRequestPreview() {
    HealthcallTheme(false) {
        CompositionLocalProvider(LocalTabletBackupAlertActive provides true) {
            TabletRoomIdleView(
                roomNumber = "305",
                roomContext = tabletPreviewRoomContext(listOf("Odile Perrin")),
                actionsState = TabletActionListState(actions = emptyList(), isLoading = false),
                collaborators = listOf(
                    Collaborator(
                        id = "nadia_id",
                        clientNumber = "residence_id",
                        personnelList = "",
                        service = "Soins",
                        username = "Nadia Roux",
                        fonction = "NURSE",
                        sexe = "F",
                        urlPhoto = "",
                    ),
                ),
            )
        }
    }
}

/**
 * With a room-info error and no action error, the tone is Degraded and the room-info message is
 * shown. The collaborator card gets both its empty state and its error.
 */
@Preview(widthDp = 1200, heightDp = 800, showBackground = true)
@Composable
private fun TabletRoomIdleDegradedPreview() {
    HealthcallTheme(false) {
        TabletRoomIdleView(
            roomNumber = "3",
            roomContext = tabletPreviewRoomContext(listOf("Alice Durand")),
            actionsState = TabletActionListState(actions = emptyList(), isLoading = false),
            roomInfoError = "ROOM_CONTEXT_UNAVAILABLE",
            showCollaboratorEmptyState = true,
            collaboratorError = "COLLABORATORS_UNAVAILABLE",
        )
    }
}

/**
 * The mock room "3" with one resident per given name, in beds 1, 2...
 */
private fun tabletPreviewRoomContext(residentNames: List<String>): TabletRoomContext {
    // Every preview starts from the mock gateway's room "3", whatever room number the view is
    // given.
    val room = TabletRoomMockGateway.loadRoom("3")
    // first() throws if the mock room has no residents. All fields other than those overwritten
    // below are copied from this template.
    val template = room.residents.first()
    // Splitting happens at the first space: "Alice Durand" gives "Alice" and "Durand", a single
    // word such as "Odile" gets an empty last name through the "" fallback, and indexes start at
    // 0, so the first id is "preview-0" with bed "Lit 1".
    return room.copy(
        residents = residentNames.mapIndexed { index, name ->
            template.copy(
                id = "preview-$index",
                firstname = name.substringBefore(" "),
                lastname = name.substringAfter(" ", ""),
                bed = "Lit ${index + 1}"
            )
        }
    )
}
