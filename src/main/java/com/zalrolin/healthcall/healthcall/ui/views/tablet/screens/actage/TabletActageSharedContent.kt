/*
 * Gathers the actage screen's fixed UI into one nested object as composable lambda values: the
 * loader, the title, the button labels, the abandon dialog texts and the preview call.
 * TabletActageScreen imports TabletActage and passes these values straight into Compose slots. Its
 * own body then keeps only the parts that read screen state.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.actage

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.data.datasource.mockResident

/**
 * None of these lambdas captures anything, so one shared instance per entry serves every call
 * site. Content that needs screen state cannot live here.
 */
internal object TabletActageSharedContent {
    object TabletActage {
        /**
         * The column sizes itself to its content; TabletActageScreen centres it inside a full-size
         * Box.
         */
        val loadingIndicatorContent: @Composable () -> Unit = @Composable {
            Column(
                modifier = Modifier,
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // Uses the same TabletActageBlue as the title, so the loading state matches the
                // header.
                CircularProgressIndicator(color = TabletActageBlue)
                Spacer(modifier = Modifier.height(16.dp))
                Text(
                    text = "Chargement des actages…",
                    color = TabletActageBlue,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
        }
        /**
         * The RowScope receiver matches the content slot of Material3 buttons, so these labels can
         * be passed to a button directly.
         */
        val backToActionsButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Retour aux actions",
            )
        }
        /**
         * Label for the button that bumps the screen's load counter and so fetches the acts again.
         */
        val retryButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Réessayer",
            )
        }
        /**
         * Title slot of the abandon AlertDialog, which opens when the caregiver leaves with a
         * comment or a photo.
         */
        val abandonDialogTitle: @Composable () -> Unit = @Composable {
            Text(
                text = "Abandonner l'actage ?",
            )
        }
        /**
         * Body slot of the same dialog. It warns that the comment and the photo will be lost.
         */
        val abandonDialogText: @Composable () -> Unit = @Composable {
            Text(
                text = "Le commentaire et la photo ajoutée ne seront pas enregistrés.",
            )
        }
        /**
         * Confirm label: that button calls onBack, which drops the draft.
         */
        val abandonButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Abandonner",
            )
        }
        /**
         * Dismiss label: that button only closes the dialog, so the comment and the photo stay.
         */
        val continueButtonLabel: @Composable RowScope.() -> Unit = @Composable {
            Text(
                text = "Continuer l'actage",
            )
        }
        /**
         * The Box has no size modifier, so it centres the title only within its own bounds, not
         * across the column.
         */
        val titleBoxContent: @Composable () -> Unit = @Composable {
            Box(
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Actage",
                    color = TabletActageBlue,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        /**
         * Arguments are positional and the first five are all Strings, so reordering
         * TabletActageScreen's parameters still compiles here with values silently swapped. The
         * four empty lambdas make every callback do nothing in the preview.
         */
        val tabletActagePreview: @Composable () -> Unit = @Composable {
            // The call stops after onHealthcallLogoClick, so modifier keeps its default. The last
            // four lambdas stand for onBack, onCompleted, onPresenceLost and the logo tap, in that
            // order.
            TabletActageScreen(
                "tablet-preview",
                "client-preview",
                "phone-preview",
                "1234",
                "Camille Perrin",
                mockResident,
                emptyList(),
                {  },
                {  },
                {  },
                {  },
            )
        }
    }
}
