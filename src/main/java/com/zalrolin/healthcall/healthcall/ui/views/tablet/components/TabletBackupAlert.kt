/*
 * Composition-wide flag for an active backup alert; false unless a provider sets it.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.components

import androidx.compose.runtime.staticCompositionLocalOf

val LocalTabletBackupAlertActive = staticCompositionLocalOf { false }
