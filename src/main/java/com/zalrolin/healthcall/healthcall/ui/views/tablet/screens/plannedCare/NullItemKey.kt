package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import com.zalrolin.healthcall.healthcall.data.model.Care

/**
 * Retourne toujours `null`, quel que soit l'item.
 */
val NullItemKey = { _: Care -> null }
