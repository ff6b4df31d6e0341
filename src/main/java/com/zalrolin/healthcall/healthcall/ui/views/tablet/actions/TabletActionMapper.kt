package com.zalrolin.healthcall.healthcall.ui.views.tablet.actions

import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem

/**
 * Flags depend only on id; an id outside both sets is unavailable without presence and while
 * recalling.
 */
fun ActionButtonItem.toTabletActionAvailability(): TabletActionAvailability =
    TabletActionAvailability(
        action = this,
        availableWithoutPresence = id in setOf("roadmap", "enactment", "maintenance", "absence"),
        availableWhileRecalling = id in setOf("handling", "enactment", "roadmap", "maintenance", "backup", "light", "door", "absence"),
    )
