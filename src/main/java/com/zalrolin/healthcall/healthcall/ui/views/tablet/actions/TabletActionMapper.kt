package com.zalrolin.healthcall.healthcall.ui.views.tablet.actions

import com.zalrolin.healthcall.healthcall.data.datasource.TabletActionAvailability
import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem

/**
 * Flags depend only on id; an id outside both sets needs neither a resident nor a present
 * caregiver.
 */
fun ActionButtonItem.toTabletActionAvailability(): TabletActionAvailability =
    TabletActionAvailability(
        button = this,
        requiresResident = id in setOf("roadmap", "enactment", "maintenance", "absence"),
        requiresActor = id in setOf("handling", "enactment", "roadmap", "maintenance", "backup", "light", "door", "absence"),
    )
