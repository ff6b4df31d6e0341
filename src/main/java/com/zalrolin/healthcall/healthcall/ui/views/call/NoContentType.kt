/*
 * Content-type function that returns null for every call, assigning no type.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import com.zalrolin.healthcall.healthcall.data.model.Call

private object NoContentType : (Call) -> Nothing? {
    override fun invoke(call: Call): Nothing? {
        return null
    }
}
