package com.zalrolin.healthcall.healthcall.ui.views.roadmapList

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.ui.components.ResidentCard

/**
 * Draws the resident at a lazy-list index as a ResidentCard. compact and colorLess are passed
 * through unchanged, and the index must lie within items.
 */
class ResidentItemContent(private val items: List<Resident>, private val compact: Boolean, private val colorLess: Boolean) :
    @Composable LazyItemScope.(index: Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val resident : Resident = items[index]
        Column(modifier = Modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            ResidentCard(resident, compact, colorLess)
        }
    }

}
