/*
 * Pairs a display label, a drawable resource id and a route string, and builds a fixed list of
 * four such entries, kept in the order written.
 */
package com.zalrolin.healthcall.healthcall.data.model

import com.zalrolin.healthcall.healthcall.R

/**
 * icon holds an Android resource id from R.drawable, not image data.
 */
data class CustomNavItem(val title: String, val icon: Int, val route: String)

val customNavItems = listOf(
    CustomNavItem(
        title = "Équipe",
        icon = R.drawable.users_round,
        route = "team"
    ),
    CustomNavItem(
        title = "Appels",
        icon = R.drawable.bell_ring,
        route = "calls"
    ),
    CustomNavItem(
        title = "Soins",
        icon = R.drawable.route,
        route = "care"
    ),
    CustomNavItem(
        title = "Care AI",
        icon = R.drawable.message_circle_question,
        route = "careAi"
    )
)
