package com.zalrolin.healthcall.healthcall.ui.views.tablet.screens.plannedCare

import com.zalrolin.healthcall.healthcall.data.model.Care

/**
 * Helper classe permettant d'appeler [key] avec l'objet à l'index donné.
 */
class ItemKeyAt(
    private val key: (Care) -> Any,
    private val items: List<Care>
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key never yields null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
