/*
 * Draws a round green check button that, when tapped, passes the checked items from two lists to a
 * callback. The set of checked ids drives both the fill and the icon tint. The click lambda is
 * remembered against all four inputs, so it is rebuilt whenever any of them changes. Two previews
 * show the empty and the one-checked looks over the same mock list.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedTech.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Done
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.data.datasource.techListMock
import com.zalrolin.healthcall.healthcall.data.model.Tech
import com.zalrolin.healthcall.healthcall.ui.theme.green20

@Composable
fun ValidateTechIconButton(
    services: List<Tech>,
    techs: List<Tech>,
    checkedIds: Set<String>,
    onValidate: (List<Tech>) -> Unit
) {
    // An empty set leaves the button outlined but still clickable, and a tap then calls onValidate
    // with an empty list.
    val isChecked = checkedIds.isNotEmpty()

    // The keys match every value the lambda reads, so a recomposition with new lists or ids never
    // leaves an old lambda in use.
    val onClick = remember(services, techs, checkedIds, onValidate) {
        {
            // Hands back only the services and techs whose id is checked
            val selectedTech = (services + techs).filter { checkedIds.contains(it.id) }
            // The lists are joined, not merged, so an item found in both with a checked id is
            // passed twice.
            onValidate(selectedTech)
        }
    }

    IconButton(onClick = onClick) {
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(
                    color = if (isChecked) green20 else Color.Transparent,
                    shape = CircleShape
                )
                .border(2.dp, green20, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Done,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (isChecked) Color.White else green20
            )
        }
    }
}

@Preview(showBackground = false)
@Composable
fun GreenCheckedIconPreview() {
    val selectedServices = techListMock
    val selectedTech = techListMock
    var checkedIds by remember { mutableStateOf(setOf<String>()) }

    ValidateTechIconButton(
        services = selectedServices,
        techs = selectedTech,
        checkedIds = checkedIds,
        onValidate = {  }
    )
}

@Preview(showBackground = false)
@Composable
fun GreenCheckedIconCheckedPreview() {
    val selectedServices = techListMock
    val selectedTech = techListMock
    // The set starts with the first mock id to show the filled state, and first() throws if the
    // mock list is empty.
    var checkedIds by remember { mutableStateOf(setOf(selectedServices.first().id)) }

    ValidateTechIconButton(
        services = selectedServices,
        techs = selectedTech,
        checkedIds = checkedIds,
        onValidate = {  }
    )
}
