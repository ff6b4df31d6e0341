package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.model.Collaborator

/**
 * Each lambda is built once and held in a val, so every getter below returns the same instance on
 * every call rather than a new lambda per recomposition.
 */
object `ComposableSingletons$TabletPlannedCareScreenKt` {
    /**
     * The RowScope receiver lets these be passed only where row-scoped content is expected, such
     * as a button's content slot. The plain () -> Unit lambdas fit untyped slots like titles, text
     * and icons.
     */
    private val startButtonContent: @Composable RowScope.() -> Unit = {
        Text("Commencer")
    }
    private val continueSelectionButtonContent: @Composable RowScope.() -> Unit = {
        Text("Continuer la sélection")
    }
    private val confirmValidationText: @Composable () -> Unit = {
        Text("Confirmer la validation")
    }
    private val abandonButtonContent: @Composable RowScope.() -> Unit = {
        Text("Abandonner")
    }
    private val continueButtonContent: @Composable RowScope.() -> Unit = {
        Text("Continuer")
    }
    private val abandonDialogTitle: @Composable () -> Unit = {
        Text("Abandonner la feuille de route ?")
    }
    private val abandonDialogText: @Composable () -> Unit = {
        Text("Les tâches non validées et les saisies en cours seront perdues.")
    }
    private val tasksTitle: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // Uses the same TabletTasksBlue as the icon tint below, so the title and the icon stay
            // the same colour.
            Text(
                "Tâches",
                color = TabletTasksBlue,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
    private val tasksIcon: @Composable () -> Unit = {
        Box(contentAlignment = Alignment.Center) {
            // A null contentDescription makes accessibility services treat the icon as decorative,
            // so it is not announced. The tint recolours the whole drawable to TabletTasksBlue.
            Icon(
                painter = painterResource(R.drawable.clipboard_list),
                contentDescription = null,
                modifier = Modifier.size(72.dp),
                tint = TabletTasksBlue
            )
        }
    }
    private val retryButtonContent: @Composable RowScope.() -> Unit = {
        Text("Réessayer")
    }
    private val backToActionsButtonContent: @Composable RowScope.() -> Unit = {
        Text("Retour aux actions")
    }

    // Preview content: mock resident, no collaborators and no-op callbacks.
    private val screenPreview: @Composable () -> Unit = {
        TabletPlannedCareScreen(
            "tablet-preview",
            "client-preview",
            "phone-preview",
            "1234",
            "Camille Durand",
            mockResident,
            emptyList<Collaborator>(),
            { },
            { },
            { },
            { }
        )
    }

    /**
     * Each getter only returns the matching stored val, so the same lambda goes to every caller.
     */
    public fun `getLambda$_1076611964$app_prodTabletRelease`(): @Composable RowScope.() -> Unit {
        return continueButtonContent
    }

    public fun `getLambda$_1326713243$app_prodTabletRelease`(): @Composable RowScope.() -> Unit {
        return continueSelectionButtonContent
    }

    public fun `getLambda$_1771502464$app_prodTabletRelease`(): @Composable RowScope.() -> Unit {
        return abandonButtonContent
    }

    public fun `getLambda$_1878066449$app_prodTabletRelease`(): @Composable RowScope.() -> Unit {
        return backToActionsButtonContent
    }

    public fun `getLambda$_1842522124$app_prodTabletRelease`(): @Composable () -> Unit {
        return tasksIcon
    }

    public fun `getLambda$_2021603743$app_prodTabletRelease`(): @Composable RowScope.() -> Unit {
        return startButtonContent
    }

    public fun `getLambda$_407501420$app_prodTabletRelease`(): @Composable () -> Unit {
        return abandonDialogTitle
    }

    public fun `getLambda$_657602699$app_prodTabletRelease`(): @Composable () -> Unit {
        return confirmValidationText
    }

    public fun `getLambda$1230151550$app_prodTabletRelease`(): @Composable () -> Unit {
        return tasksTitle
    }

    public fun `getLambda$138891221$app_prodTabletRelease`(): @Composable () -> Unit {
        return abandonDialogText
    }

    public fun `getLambda$48051747$app_prodTabletRelease`(): @Composable () -> Unit {
        return screenPreview
    }

    public fun `getLambda$595295023$app_prodTabletRelease`(): @Composable RowScope.() -> Unit {
        return retryButtonContent
    }
}
