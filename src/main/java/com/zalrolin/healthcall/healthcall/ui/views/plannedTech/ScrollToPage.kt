package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import androidx.compose.foundation.pager.PagerState

/**
 * Fonction suspendue utilisée pour faire défiler le pager d'un état donné
 * vers une page spécifique.
 * @param pagerState L'état du pager qui contient les informations sur la page actuelle.
 * @param index L'index de la page vers laquelle on souhaite avancer.
 */
suspend fun scrollToPage(pagerState: PagerState, index: Int) {
    // Suspends until the scroll animation ends, so it must be called from a coroutine.
    pagerState.animateScrollToPage(index)
}
