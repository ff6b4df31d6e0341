package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.zalrolin.healthcall.healthcall.ui.theme.HealthcallTheme

/**
 * Design-time preview of the empty state, rendering only the centered message.
 */
@Preview(showBackground = true, name = "TabletPlannedTech - Empty")
@Composable
private fun TabletPlannedTechEmptyPreview() {
    HealthcallTheme(false) {
        CenteredMessage("Aucun résident trouvé.")
    }
}
