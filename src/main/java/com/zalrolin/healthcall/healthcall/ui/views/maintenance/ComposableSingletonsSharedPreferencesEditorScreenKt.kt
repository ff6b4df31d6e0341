package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.zalrolin.healthcall.healthcall.R

/**
 * Contenus composables partagés par l'écran d'édition des SharedPreferences
 * (libellés des boutons, titres et champs des dialogues).
 */
object ComposableSingletonsSharedPreferencesEditorScreenKt {
  /**
   * Held as object values so every recomposition gets the same lambda instance. The RowScope
   * receiver fits the content slot of Material3 buttons.
   */
  internal val `lambda$_1113047235`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_back))
  }
  internal val `lambda$991975148`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_shared_preferences_add))
  }
  /**
   * Same text as the other back label, kept as a separate value so each can change on its own.
   */
  internal val `lambda$268896012`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_back))
  }
  internal val `lambda$_2015391772`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_shared_preferences_delete))
  }
  internal val `lambda$_1034640990`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }
  /**
   * No receiver, so this fits plain composable slots such as a dialog title.
   */
  internal val `lambda$1514459517`: @Composable () -> Unit = @Composable {
    Text(
      text = stringResource(R.string.maintenance_shared_preferences_delete_title)
    )
  }
  internal val `lambda$1894786984`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_shared_preferences_edit))
  }
  /**
   * The error colour marks this delete label as destructive, unlike the default-coloured delete
   * label above.
   */
  internal val `lambda$_1764365807`: @Composable RowScope.() -> Unit = @Composable {
    Text(
      text = stringResource(R.string.maintenance_shared_preferences_delete),
      color = MaterialTheme.colorScheme.error
    )
  }
  internal val `lambda$196553807`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.save))
  }
  internal val `lambda$1099474385`: @Composable RowScope.() -> Unit = @Composable {
    Text(text = stringResource(R.string.cancel))
  }
  /**
   * Same string as the edit button label, but without the RowScope receiver so it fits a plain
   * slot.
   */
  internal val `lambda$2125144598`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_shared_preferences_edit))
  }
  internal val `lambda$1210937703`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_shared_preferences_key))
  }
  internal val `lambda$917866910`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_shared_preferences_value))
  }
  // Contenu vide
  internal val `lambda$_852249385`: @Composable () -> Unit = @Composable {
  }
  internal val `lambda$_6966565`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(R.string.maintenance_shared_preferences_choose_type))
  }
}
