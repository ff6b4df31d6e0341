/*
 * Holds the planned-maintenance tablet screen's fixed Compose content as lambdas stored in fields:
 * two previews built from mock data, the white empty-list surface and its message, dialog titles
 * and warnings, button labels and a tool icon. @JvmField exposes each lambda as a plain static
 * field with no getter. Each string is a French literal written inline rather than taken from
 * resources.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.R
import com.zalrolin.healthcall.healthcall.data.datasource.mockResident
import com.zalrolin.healthcall.healthcall.data.datasource.techListMock
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

/**
 * Being an object, each lambda is created once, and every caller shares that same instance across
 * recompositions.
 */
object TabletPlannedTechScreenContent {
  @JvmField
  val screenPreview: @Composable () -> Unit = @Composable {
    // Uses placeholder identifiers, a sample resident and no collaborators, with every callback
    // left empty.
    TabletPlannedTechScreen(
      tabletUuid = "tablet-preview",
      clientNumber = "client-preview",
      smartphoneUuid = "phone-preview",
      personnelCode = "1234",
      clientName = "Alex Martin",
      resident = mockResident,
      presentCollaborators = emptyList(),
      onBack = {},
      onCompleted = {},
      onPresenceLost = {},
      onHealthcallLogoClick = {}
    )
  }

  /**
   * This reads emptyListMessage, which is initialized later, but only when the surface composes,
   * after the object is fully set up.
   */
  @JvmField
  val emptyListSurface: @Composable () -> Unit = @Composable {
    // The surface fills all available space on a white background and uses emptyListMessage as its
    // content slot.
    Surface(
      modifier = Modifier.Companion.fillMaxSize(),
      color = Color.Companion.White,
      content = emptyListMessage
    )
  }

  @JvmField
  val emptyListMessage: @Composable () -> Unit = @Composable {
    CenteredMessage("Aucune tâche de maintenance pour ce résident.")
  }

  @JvmField
  val backToActionsButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Retour aux actions")
  }

  @JvmField
  val abandonButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Abandonner")
  }

  @JvmField
  val continueButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Continuer")
  }

  @JvmField
  val cancelButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Annuler")
  }

  @JvmField
  val confirmValidationTitle: @Composable () -> Unit = @Composable {
    Text(text = "Confirmer la validation")
  }

  @JvmField
  val discardWarningText: @Composable () -> Unit = @Composable {
    Text(text = "Les tâches sélectionnées et les saisies en cours seront perdues.")
  }

  /**
   * Shows the same label as continueButtonText, but it is a separate field with its own instance.
   */
  @JvmField
  val continueMaintenanceButtonText: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Continuer")
  }

  @JvmField
  val abandonMaintenanceTitle: @Composable () -> Unit = @Composable {
    Text(text = "Abandonner la maintenance ?")
  }

  @JvmField
  val validationPreview: @Composable () -> Unit = @Composable {
    // techListMock.first() throws NoSuchElementException if the mock list is empty, so the preview
    // needs at least one entry; currentIndex 0 with techCount 1 shows the first and only step.
    TabletPlannedTechValidation(
      tabletUuid = "tablet-preview",
      clientNumber = "client-preview",
      smartphoneUuid = "phone-preview",
      personnelCode = "1234",
      resident = mockResident,
      tech = techListMock.first(),
      draft = TabletTechDraft(),
      currentIndex = 0,
      techCount = 1,
      onChange = {},
      onPrevious = {},
      onNext = {},
      onPresenceLost = {},
      onHealthcallLogoClick = {},
      presentCollaborators = emptyList(),
      modifier = Modifier.Companion.fillMaxSize()
    )
  }

  @JvmField
  val toolIcon: @Composable () -> Unit = @Composable {
    Box(contentAlignment = Alignment.Companion.Center) {
      // A null contentDescription marks the 68dp icon as decorative for accessibility services.
      Icon(
        painter = painterResource(R.drawable.tool),
        contentDescription = null,
        modifier = Modifier.Companion.size(68.dp),
        tint = TechBlue
      )
    }
  }

  @JvmField
  val retryButtonText: @Composable RowScope.() -> Unit = @Composable {
    // Used as the content of the retry button.
    Text(text = "Réessayer")
  }
}
