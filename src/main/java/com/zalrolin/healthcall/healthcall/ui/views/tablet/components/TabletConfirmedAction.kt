/*
 * Holds one confirmed action with an optional resident and a personnel code.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

data class TabletConfirmedAction(
    val id: Long,
    val actionId: String,
    val residentId: String?,
    val personnelCode: String,
)
