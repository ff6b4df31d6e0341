/*
 * Holds the fixed composable pieces of the PIN code dialog as lambdas: button labels, title,
 * placeholder and lock icon. It also holds preview lambdas that render PinCodeDialog with an empty
 * first argument, no-op callbacks and a fixed string argument, both on their own and as Scaffold
 * content.
 */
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

/**
 * Every member is an internal property built once, when the object is first accessed. Callers can
 * hand the same lambda instance to a slot instead of writing inline content each time.
 */
object PinCodeDialogContent {
  /**
   * The RowScope receiver lets this and the next lambda fill button content slots. Each holds only
   * a localised label.
   */
  internal val validateButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.validate),
    )
  }
  internal val cancelButtonText: @Composable() (RowScope.() -> Unit) = {
    Text(
        text = stringResource(R.string.cancel),
    )
  }
  /**
   * Has no RowScope receiver, so it fits plain title slots rather than button content.
   */
  internal val authRequiredTitle: @Composable() (() -> Unit) = {
    Text(
        text = stringResource(R.string.auth_required),
    )
  }
  /**
   * Fills a text field's placeholder slot with the localised label.
   */
  internal val personalCodePlaceholder: @Composable() (() -> Unit) = {
    Text(
        text = stringResource(R.string.personal_code),
    )
  }
  /**
   * The content description is a fixed string here. The labels above go through string resources,
   * so this one is the only text that stays the same in every locale.
   */
  internal val lockIcon: @Composable() (() -> Unit) = {
    Icon(
        imageVector = Icons.Default.Lock,
        contentDescription = "Code required"
    )
  }
  // Preview of the dialog with an empty input and no-op callbacks
  internal val preview: @Composable() (() -> Unit) = {
    PinCodeDialog("", {}, {
        
    }, {
        
    }, "002024")
  }
  /**
   * Same dialog call as the preview above, shown as Scaffold content.
   */
  internal val scaffoldPreviewContent: @Composable() ((PaddingValues) -> Unit) = { padding: PaddingValues ->
    PinCodeDialog("", {}, {
        
    }, {
        
    }, "002024")
  }
  /**
   * Reads the Scaffold content property declared above. Object properties initialise in
   * declaration order, so moving this one before it would pass null.
   */
  internal val scaffoldPreview: @Composable() (() -> Unit) = {
    Scaffold(
        content = scaffoldPreviewContent,
    )
  }
}
