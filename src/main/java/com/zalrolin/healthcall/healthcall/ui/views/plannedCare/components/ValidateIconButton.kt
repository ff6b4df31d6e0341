/*
 * Draws a round check button that gathers the chosen care items from two lists and hands them to a
 * callback. On click it joins services and medications, keeps the items whose id is in checkedIds,
 * and passes that list to onValidate. The circle and icon colors show whether any id is checked.
 * Two previews split the mock care list by type and show the empty and one-checked states.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedCare.components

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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp

import com.zalrolin.healthcall.healthcall.data.datasource.careListMock
import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.CareType
import com.zalrolin.healthcall.healthcall.ui.theme.green20

@Composable
fun ValidateIconButton(
    services: List<Care>,
    medications: List<Care>,
    checkedIds: Set<String>,
    onValidate: (List<Care>) -> Unit
) {
    // Active just means at least one id is checked, and it only changes colors. A click with an
    // empty set still calls onValidate, with an empty list.
    val isActive = checkedIds.isNotEmpty()

    // The result keeps services first and then medications, each in list order. An id present in
    // both lists yields both items.
    IconButton(
        onClick = {
            val selected = services
                .plus(medications)
                .filter { it.id in checkedIds }
            onValidate(selected)
        }
    ) {
        // The green20 border is always drawn, so the inactive state is an outline on a transparent
        // fill. When active, the fill turns green20 and the icon turns white.
        Box(
            modifier = Modifier
                .size(42.dp)
                .background(
                    color = if (isActive) green20 else Color.Transparent,
                    shape = CircleShape
                )
                .border(
                    2.dp,
                    green20,
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = Icons.Default.Done,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (isActive) Color.White else green20
            )
        }
    }
}

@Composable
@Preview(showBackground = true)
fun GreenCheckedIconPreview() {
    // With the empty starting set, this preview renders the inactive look.
    val services = careListMock.filter { it.type != CareType.MEDICATION }
    val medications = careListMock.filter { it.type == CareType.MEDICATION }
    var checked by remember { mutableStateOf(setOf<String>()) }

    ValidateIconButton(
        services = services,
        medications = medications,
        checkedIds = checked,
        onValidate = { }
    )
}

@Composable
@Preview(showBackground = true)
fun GreenCheckedIconCheckedPreview() {
    val services = careListMock.filter { it.type != CareType.MEDICATION }
    val medications = careListMock.filter { it.type == CareType.MEDICATION }
    // first() throws if careListMock has no non-medication entry. The preset id makes this preview
    // render the active look.
    var checked by remember { mutableStateOf(setOf(services.first().id)) }

    ValidateIconButton(
        services = services,
        medications = medications,
        checkedIds = checked,
        onValidate = { }
    )
}
