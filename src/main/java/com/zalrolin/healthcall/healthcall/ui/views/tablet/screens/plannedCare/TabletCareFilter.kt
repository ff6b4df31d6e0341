/*
 * Decides which Care items pass a type filter, with one enum constant per choice.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import com.zalrolin.healthcall.healthcall.data.model.Care
import com.zalrolin.healthcall.healthcall.data.model.CareType

enum class TabletCareFilter {
    ALL,
    MEDICATION,
    PRESTATION;

    /**
     * ALL accepts every care, and each other constant accepts only cares whose CareType has the
     * same name.
     */
    fun matches(care: Care): Boolean = when (this) {
        ALL -> true
        MEDICATION -> care.type == CareType.MEDICATION
        PRESTATION -> care.type == CareType.PRESTATION
    }
}
