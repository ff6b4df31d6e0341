package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextDecoration

import com.zalrolin.healthcall.healthcall.R

// Shared composable lambdas used by TechListValidationView
object TechListValidationContent {
  // Back arrow icon
  internal val backIcon: @Composable () -> Unit = {
      Icon(
          painter = painterResource(R.drawable.arrow_back),
          contentDescription = stringResource(R.string.back_button_description),
          tint = MaterialTheme.colorScheme.onBackground
      )
  }

  // Underlined "cancel" button label
  internal val cancelButtonText: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.cancel), style = TextStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline))
  }

  // Underlined "revenir" button label
  internal val returnButtonText: @Composable RowScope.() -> Unit = {
      Text(text = stringResource(R.string.revenir), style = TextStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline))
  }
}
