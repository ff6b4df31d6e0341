package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import androidx.compose.foundation.pager.PagerState

/**
 * Suspends until the page animation finishes, so call it from a coroutine.
 */
suspend fun scrollCareListToPage(
    state: PagerState,
    index: Int
) {
    state.animateScrollToPage(index)
}
