/*
 * Maps an action id to the drawable shown on its tablet button; unknown ids fall back to
 * circle_help, and night and disturb share one icon.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.actions

import com.zalrolin.healthcall.healthcall.R

/**
 * Matching is exact and case-sensitive, so "Light" gets circle_help.
 */
fun tabletActionIcon(actionId: String): Int = when (actionId) {
    "maintenance" -> R.drawable.tool
    "absence" -> R.drawable.user_round_x
    "light" -> R.drawable.lightbulb
    "phonecall" -> R.drawable.phone_call
    "handling" -> R.drawable.hand_heart
    "night" -> R.drawable.circle_minus
    "disturb" -> R.drawable.circle_minus
    "heater" -> R.drawable.thermometer
    "enactment" -> R.drawable.check
    "backup" -> R.drawable.bell
    "window" -> R.drawable.square
    "roadmap" -> R.drawable.clipboard_list
    "door" -> R.drawable.door_closed
    "presence" -> R.drawable.house
    "resident" -> R.drawable.user
    else -> R.drawable.circle_help
}
