package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import android.content.Context
import android.widget.Toast

import com.zalrolin.healthcall.healthcall.R

/**
 * Classe implémentant [Runnable] pour afficher un toast
 * en fonction de l'état de l'utilisateur et de ses droits.
 *
 * @param isUserPresent Indique si l'utilisateur est présent.
 * @param canCloseTechTasks Indique si l'utilisateur peut fermer les tâches.
 * @param context Le contexte Android nécessaire pour afficher le message.
 */
class NotPresentToast(private val isUserPresent: Boolean, private val canCloseTechTasks: Boolean, private val context: Context) : Runnable {
    override fun run() {
        // Absence is checked first, so a user who is both absent and without rights sees the
        // not-present message.
        val messageResId = if (!isUserPresent) {
            R.string.not_present_with_resident
        } else if (!canCloseTechTasks) {
            R.string.not_allowed_to_close_care
        } else {
            R.string.not_present_with_resident
        }

        // Toast needs a thread with a Looper; callers post this runnable to the main looper.
        Toast.makeText(
            context,
            context.getString(messageResId),
            Toast.LENGTH_SHORT
        ).show()
    }
}
