package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

/**
 * A null key makes each item keyed by its position.
 */
object CareItemsDefaultKey : (Any)->Nothing? {
    override fun invoke(item: Any) = null

}
