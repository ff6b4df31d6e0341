package com.zalrolin.healthcall.healthcall.ui.views.maintenance

import android.content.Context

object MaintenanceAccess {
    /**
     * Always calls requestPin at once, with no other check.
     */
    fun request(context: Context, requestPin: () -> Unit) {
        // Seul le PIN est demandé ; le contexte n'est pas utilisé.
        requestPin()
    }
}
