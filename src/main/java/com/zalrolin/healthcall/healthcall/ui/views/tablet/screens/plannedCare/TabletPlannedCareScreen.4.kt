package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val TabletTasksBackground = Color(0xFFF8F9FA)

private val TabletTasksPanelNeutral = Color(0xFFEAECF1)

private val TabletTasksTextNeutral = Color(0xFF727780)

private val TabletTasksBlue = Color(0xFF00478A)

/** Resident panel: a header band, a circular badge, then the resident name and subtitle. */
@Composable
private fun TabletPlannedCareResidentPanelContent(
    residentName: String,
    residentSubtitle: AnnotatedString,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp),
            color = TabletTasksPanelNeutral,
        ) {
        }

        // Column hands this child only the height left under the 72dp band, so the badge and text
        // are centred in the space below it, 32dp apart.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.spacedBy(32.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                modifier = Modifier.size(144.dp),
                shape = CircleShape,
                color = TabletTasksPanelNeutral,
                border = BorderStroke(4.dp, TabletTasksBackground),
            ) {
            }

            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // TextAlign.Center keeps wrapped lines of a long name centred, not just the block.
                Text(
                    text = residentName,
                    color = TabletTasksBlue,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.Medium,
                    textAlign = TextAlign.Center,
                )
                Text(
                    text = residentSubtitle,
                    color = TabletTasksTextNeutral,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontSize = 20.sp,
                        lineHeight = 26.sp,
                    ),
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}
