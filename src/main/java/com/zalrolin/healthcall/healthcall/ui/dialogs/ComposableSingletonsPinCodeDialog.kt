package com.zalrolin.healthcall.healthcall.ui.dialogs

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.Scaffold
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zalrolin.healthcall.healthcall.R

object ComposableSingletonsPinCodeDialog {
  /**
   * The RowScope receiver lets this and the next lambda fill button content slots. Each holds only
   * a localised label.
   */
  internal val `lambda$-629240437`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.validate),
    )
  }
  internal val `lambda$-609699315`: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.cancel),
    )
  }
  internal val `lambda$1502051999`: @Composable() (() -> Unit) = {
    Text(
        text = stringResource(R.string.auth_required),
    )
  }
  internal val `lambda$713382415`: @Composable() (() -> Unit) = {
    Text(
        text = stringResource(R.string.personal_code),
    )
  }
  internal val `lambda$-335989586`: @Composable() (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = "Code required"
    )
  }
  // Preview of the dialog with an empty input and no-op callbacks
  internal val `lambda$1609473686`: @Composable() (() -> Unit) = {
    PinCodeDialog("", {}, {
        
    }, {
        
    }, "002024")
  }
  /**
   * Same dialog call as the preview above, shown as Scaffold content.
   */
  internal val `lambda$-897913052`: @Composable() ((PaddingValues) -> Unit) = { padding: PaddingValues ->
    PinCodeDialog("", {}, {
        
    }, {
        
    }, "002024")
  }
  /**
   * Reads the Scaffold content property declared above. Object properties initialise in
   * declaration order, so moving this one before it would pass null.
   */
  internal val `lambda$-1601321694`: @Composable() (() -> Unit) = {
    Scaffold(
        content = `lambda$-897913052`,
    )
  }
}
