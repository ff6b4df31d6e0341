package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedTech

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.data.model.Collaborator
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.data.model.TechInputType
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.rememberTabletDateTime
import com.zalrolin.healthcall.healthcall.ui.views.tablet.components.TabletHeader
import com.zalrolin.healthcall.healthcall.ui.views.tablet.plannedTech.TabletTechDraft

private val TechBackground = Color(0xFFF8F9FA)
internal val TechBlue = Color(0xFF00478A)

/**
 * Only forwards the lists and callbacks to ValidationCardItem, one item per sheet, in list order.
 */
private fun LazyListScope.tabletPlannedTechItems(
    technicalSheets: List<Tech>,
    completedIds: Set<String>,
    onSelectTech: (Tech, Boolean) -> Unit,
    resultsById: Map<String, Any?>
) {
    // Keys must be unique across technicalSheets, because Compose rejects duplicate keys in a lazy
    // list. Keying by id keeps each card's remembered state attached to its tech when the list
    // changes order.
    items(
        items = technicalSheets,
        key = { it.id }
    ) { tech ->
        ValidationCardItem(
            tech = tech,
            completedIds = completedIds,
            onSelectTech = onSelectTech,
            resultsById = resultsById
        )
    }
}

@Composable
internal fun RowScope.TechCell(text: String, weight: Float, fontWeight: FontWeight = FontWeight.Normal) {
    Text(
        text = text,
        modifier = Modifier.weight(weight).padding(horizontal = 10.dp),
        color = TechBlue,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 2
    )
}

@Composable
internal fun TabletPlannedTechValidation(
    residentRoom: String,
    residentName: String,
    residentFloor: String,
    residentSector: String,
    resident: Resident,
    tech: Tech,
    draft: TabletTechDraft,
    currentIndex: Int,
    totalCount: Int,
    onDraftChange: ((TabletTechDraft) -> TabletTechDraft) -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onValidate: () -> Unit,
    onBack: () -> Unit,
    staff: List<Collaborator>,
    modifier: Modifier
) {
    // Keyed on tech.id, so these switches and the photo regret reset to their defaults whenever
    // another tech is shown. They live only in this composition and are not part of the draft.
    var isChildSelected by remember(tech.id) { mutableStateOf(false) }
    var isFugSwitched by remember(tech.id) { mutableStateOf(false) }
    var isPuspSwitched by remember(tech.id) { mutableStateOf(false) }
    var photoRegret by remember(tech.id) { mutableStateOf<String?>(null) }

    // Missing input types default to optional
    val commentInputType = tech.commentInputTechType ?: TechInputType.OPTIONAL
    val photoInputType = tech.photoInputTechType ?: TechInputType.OPTIONAL

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(TechBackground)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Modern Header
        TabletHeader(
            resident = resident.room,
            staff = staff,
            currentDateTime = rememberTabletDateTime(),
            onBack = onBack
        )

        // The content card below takes the height left over after the header and both spacers.
        Spacer(modifier = Modifier.height(20.dp))

        // Main Content Card
        Surface(
            modifier = Modifier.fillMaxWidth().weight(1f),
            shape = RoundedCornerShape(18.dp),
            color = Color.White
        ) {
            // Draft edits go up as an updater function instead of a finished draft, so the caller
            // applies each change to the draft it currently holds.
            TechDetailFrame(
                currentIndex = currentIndex,
                totalCount = totalCount,
                tech = tech,
                draft = draft,
                commentInputType = commentInputType,
                photoInputType = photoInputType,
                onDraftChange = onDraftChange,
                isSwitchATechFugChecked = isFugSwitched,
                onSwitchATechFugChecked = { isFugSwitched = it },
                photoRegret = photoRegret,
                onPhotoRegretChange = { photoRegret = it },
                residentFloor = residentFloor,
                resident = resident,
                isSwitchATechPuspChecked = isPuspSwitched,
                onSwitchATechPuspChecked = { isPuspSwitched = it },
                onPrevious = onPrevious,
                isSwitchATechChildChecked = isChildSelected,
                onSwitchATechChildChecked = { isChildSelected = it },
                residentRoom = residentRoom,
                residentName = residentName,
                residentSector = residentSector,
                onValidate = onValidate,
                onNext = onNext
            )
        }

        Spacer(modifier = Modifier.height(16.dp))
    }
}
