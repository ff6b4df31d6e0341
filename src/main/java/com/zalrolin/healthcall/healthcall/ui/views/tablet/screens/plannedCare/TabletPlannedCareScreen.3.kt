package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.Resident

private val TabletTasksPanelBackground = Color(0xFFFFFFFF)

internal val TabletTasksBlue = Color(0xFF00478A)

// Closes the grouping dialog and restarts the list of cares from its first entry.
@Composable
private fun ConfirmGroupingButton(
    cares: List<Care>,
    showGroupingDialog: MutableState<Boolean>,
    groupedCares: MutableState<List<Care>>,
    groupedCareIndex: MutableState<Int>,
) {
  Button(
      onClick = remember(
        cares,
      ) {
        {
          showGroupingDialog.value = false
          groupedCares.value = cares
          groupedCareIndex.value = 0
        }
      },
  ) {
    Text("Valider")
  }
}

@Composable
private fun DismissGroupingButton(
    showGroupingDialog: MutableState<Boolean>,
) {
  OutlinedButton(
      onClick = remember {
        {
          showGroupingDialog.value = false
        }
      },
  ) {
    Text("Annuler")
  }
}

@Composable
private fun rememberDismissActionDialog(
    showActionDialog: MutableState<Boolean>,
) = remember(
  showActionDialog,
) {
  {
    showActionDialog.value = false
  }
}

@Composable
private fun ConfirmActionButton(
    onConfirm: () -> Unit,
) {
  Button(
      onClick = onConfirm,
  ) {
    Text("Confirmer")
  }
}

@Composable
private fun DismissActionButton(
    showActionDialog: MutableState<Boolean>,
) {
  OutlinedButton(
      onClick = remember {
        {
          showActionDialog.value = false
        }
      },
  ) {
    Text("Annuler")
  }
}

@Composable
private fun TabletPlannedCareResidentPanel(
    resident: Resident,
    staffName: String?,
    modifier: Modifier = Modifier,
) {
  // Joining with a space then trimming drops the stray space when one name part is empty: "" and
  // "Dupont" give " Dupont", shown as "Dupont". An inner double space is kept.
  val fullName =
      listOf(resident.firstname, resident.lastname)
          .joinToString(" ")
          .trim()
  // A null, empty or whitespace-only staff name falls back to the generic label.
  val shownStaffName = staffName?.takeIf { it.isNotBlank() } ?: "Personnel identifié"
  // Only the resident's name and room take the accent colour; the connecting words keep the
  // default style.
  val title = buildAnnotatedString {
    append("Voici les tâches relatives au résident ")
    withStyle(SpanStyle(color = TabletTasksBlue)) {
      append(fullName)
    }
    append(" à la ")
    withStyle(SpanStyle(color = TabletTasksBlue)) {
      append("chambre ${resident.room}")
    }
    append(" que vous pouvez effectuer.")
  }
  Surface(
      modifier = modifier.fillMaxHeight(),
      shape = RoundedCornerShape(16.dp),
      color = TabletTasksPanelBackground,
  ) {
    TabletPlannedCareResidentPanelContent(shownStaffName, title)
  }
}
