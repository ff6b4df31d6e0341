/*
 * Pairs an action button with two flags, requiresResident and requiresActor, both false by
 * default.
 */
package com.zalrolin.healthcall.healthcall.data.datasource

import com.zalrolin.healthcall.healthcall.data.model.ActionButtonItem

data class TabletActionAvailability(
    val button: ActionButtonItem,
    val requiresResident: Boolean = false,
    val requiresActor: Boolean = false
)
