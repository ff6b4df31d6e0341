package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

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

/**
 * Composable lambdas shared by the care list validation view.
 */
object ComposableSingletonsCareListValidationView {

  /**
   * Back arrow icon tinted onBackground, with a content description for accessibility.
   */
  internal val `lambda$-875946018`: @Composable () -> Unit = {
      Icon(
          painter = painterResource(R.drawable.arrow_back),
          contentDescription = stringResource(R.string.back_button_description),
          tint = MaterialTheme.colorScheme.onBackground,
      )
  }

  /**
   * Button label for returning, drawn as underlined primary-colored text.
   */
  internal val `lambda$-1407073121`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.revenir),
          style = TextStyle(
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
          ),
      )
  }

  /**
   * Cancel label with the same underlined primary style as the return label.
   */
  internal val `lambda$494789128`: @Composable RowScope.() -> Unit = {
      Text(
          text = stringResource(R.string.cancel),
          style = TextStyle(
            color = MaterialTheme.colorScheme.primary,
            textDecoration = TextDecoration.Underline,
          ),
      )
  }
}
