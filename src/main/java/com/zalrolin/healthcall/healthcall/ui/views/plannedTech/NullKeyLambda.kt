package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

/**
 * Gives every item a null key.
 */
object NullKeyLambda : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
