package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import android.content.Context
import android.widget.Toast

import com.zalrolin.healthcall.healthcall.R

/**
 * Posted to the main looper because a toast must be shown from a looper thread.
 */
class CareNotPresentToast(private val context: Context): Runnable {
    override fun run() {
        Toast.makeText(
            context,
            context.getString(R.string.not_present_with_resident),
            Toast.LENGTH_SHORT
        )
            .show()
    }
}
