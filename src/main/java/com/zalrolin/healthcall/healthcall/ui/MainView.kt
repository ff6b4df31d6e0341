/*
 * Chooses between the badge-waiting screen and the tabbed app, and routes a pending Care AI link
 * to its tab. The LaunchedEffect copies pendingCareAiDeepLink into the local careAiLink and
 * navigates. The careAi destination reads careAiLink, rebuilds CareAiView for each nonce and
 * clears the link when it leaves composition.
 */
package com.zalrolin.healthcall.healthcall.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.CareAiDeepLink
import com.zalrolin.healthcall.healthcall.data.model.customNavItems
import com.zalrolin.healthcall.healthcall.ui.components.navbar.CustomNavigationBar
import com.zalrolin.healthcall.healthcall.ui.views.call.CallView
import com.zalrolin.healthcall.healthcall.ui.views.careAi.CareAiView
import com.zalrolin.healthcall.healthcall.ui.views.nfc.NfcView
import com.zalrolin.healthcall.healthcall.ui.views.roadmapList.RoadmapListView
import com.zalrolin.healthcall.healthcall.ui.views.team.TeamView

/**
 * Vue principale du smartphone. Sans utilisateur connecté (hors aperçu), l'attente du badge ;
 * sinon les onglets de customNavItems (équipe, appels, soins, Care AI), les appels d'abord. Un
 * lien healthcall://careai ouvre Care AI, qui l'applique puis appelle onDeepLinkHandled.
 */
@Composable
fun MainView(
    isPreview: Boolean,
    appVersionName: String,
    appVersionCode: String,
    mainViewModel: MainViewModel,
    pendingCareAiDeepLink: CareAiDeepLink?,
    onDeepLinkHandled: () -> Unit
) {
    // Une connexion ou une déconnexion redémarre l'appli ; l'uuid choisi suffit comme clé.
    val user = remember(mainViewModel.selectedUuid.value) { UserManager.user }
    // In preview mode the tabs render even when no user is signed in.
    if (user == null && !isPreview) {
        NfcView(
            showHeader = true,
            version = appVersionName,
            buildNumber = appVersionCode,
            globalAppStatus = mainViewModel.globalAppStatus.value,
            selectedUuid = mainViewModel.selectedUuid,
            onLogout = mainViewModel::onLogout
        )
        // The early return means the nav controller and careAiLink below are only created once a
        // user is present.
        return
    }

    val navController = rememberNavController()
    // Le lien reste ici tant que l'onglet Care AI est ouvert, pour que CareAiView puisse encore
    // attendre une transcription tardive après que MainActivity l'a oublié. Chaque lien (nonce)
    // redonne une vue neuve qui l'applique.
    var careAiLink by remember { mutableStateOf<CareAiDeepLink?>(null) }

    // The bar and the NavHost share one navController, so a tab tap and navigateToTab move the
    // same back stack.
    Scaffold(bottomBar = { CustomNavigationBar(navController = navController, items = customNavItems) }) { padding ->
        NavHost(navController = navController, startDestination = "calls", modifier = Modifier.padding(padding)) {
            composable("team") { TeamView() }
            composable("calls") { CallView() }
            composable("care") {
                RoadmapListView(residents = emptyList(), streamType = stringResource(R.string.roadmap))
            }
            composable("careAi") {
                // Clears the link when this destination leaves composition, so a later visit opens
                // Care AI with no start mode or text.
                DisposableEffect(Unit) { onDispose { careAiLink = null } }
                // A new nonce throws away CareAiView's remembered state and builds a fresh one, so
                // the same content sent twice is applied twice. A null link keys on null.
                key(careAiLink?.nonce) {
                    // onDeepLinkHandled is passed straight through; CareAiView calls it once it
                    // has used the start payload.
                    CareAiView(
                        startMode = careAiLink?.mode,
                        startText = careAiLink?.text,
                        onStartPayloadConsumed = onDeepLinkHandled
                    )
                }
            }
        }
        // Après le NavHost, qui donne son graphe au contrôleur.
        LaunchedEffect(pendingCareAiDeepLink) {
            // The effect reruns only when the pending value changes. A null value does nothing and
            // leaves careAiLink as it is.
            if (pendingCareAiDeepLink != null) {
                // Stored before navigating, so the careAi destination finds the link on its first
                // composition.
                careAiLink = pendingCareAiDeepLink
                navigateToTab(navController, "careAi")
            }
        }
    }
}

// Comme un appui sur l'onglet dans CustomNavigationBar.
private fun navigateToTab(navController: NavHostController, route: String) {
    // Example: moving from "team" to "careAi" pops team with its state saved, keeps calls at the
    // base, and pushes careAi once. launchSingleTop prevents a second copy when careAi is already
    // on top.
    navController.navigate(route) {
        popUpTo(navController.graph.startDestinationId) { saveState = true }
        launchSingleTop = true
        restoreState = true
    }
}
