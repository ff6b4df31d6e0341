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
 * Every lambda here captures nothing, so one shared instance serves each call site and keeps the
 * same identity across recompositions.
 */
object ComposableSingletonsTabletPlannedTechScreenKt {
  @JvmField
  val lambda_560856866: @Composable () -> Unit = @Composable {
    // Placeholder ids, no actions and no-op callbacks show the screen without any live data.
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
   * This reads lambda_1028606828, which is initialized later, but only when the surface composes,
   * after the object is fully set up.
   */
  @JvmField
  val lambda_997365199: @Composable () -> Unit = @Composable {
    Surface(
      modifier = Modifier.Companion.fillMaxSize(),
      color = Color.Companion.White,
      content = lambda_1028606828
    )
  }

  @JvmField
  val lambda_1028606828: @Composable () -> Unit = @Composable {
    CenteredMessage("Aucune tâche de maintenance pour ce résident.")
  }

  /**
   * The RowScope receiver matches row-based content slots such as button labels.
   */
  @JvmField
  val lambda_1446498309: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Retour aux actions")
  }

  @JvmField
  val lambda_1983708027: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Abandonner")
  }

  @JvmField
  val lambda_1733606748: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Continuer")
  }

  @JvmField
  val lambda_1866470048: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Annuler")
  }

  @JvmField
  val lambda_1197359504: @Composable () -> Unit = @Composable {
    Text(text = "Confirmer la validation")
  }

  @JvmField
  val lambda_400865584: @Composable () -> Unit = @Composable {
    Text(text = "Les tâches sélectionnées et les saisies en cours seront perdues.")
  }

  @JvmField
  val lambda_1616368769: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Continuer")
  }

  @JvmField
  val lambda_947258225: @Composable () -> Unit = @Composable {
    Text(text = "Abandonner la maintenance ?")
  }

  @JvmField
  val lambda_1905446607: @Composable () -> Unit = @Composable {
    // first() throws if techListMock is empty, so this preview needs at least one mock tech.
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
  val lambda_1635481287: @Composable () -> Unit = @Composable {
    Box(contentAlignment = Alignment.Companion.Center) {
      // A null contentDescription marks the icon as decorative, so accessibility services skip it.
      Icon(
        painter = painterResource(R.drawable.tool),
        contentDescription = null,
        modifier = Modifier.Companion.size(68.dp),
        tint = TechBlue
      )
    }
  }

  @JvmField
  val lambda_920582890: @Composable RowScope.() -> Unit = @Composable {
    Text(text = "Réessayer")
  }
}
