/*
 * Declares the five callbacks of the calls screen: profile, resident, call card, and the
 * resident-choice dialog's pick and dismiss. Implementers receive the clicked Entity or Call.
 */
package com.zalrolin.healthcall.healthcall.ui.views.call

import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.Entity

/**
 * Interactions de la liste des appels, renvoyées par CallViewContent à CallView (ou à un aperçu).
 */
interface CallViewEventHandler {
    fun onProfileClick()
    fun onResidentClick(entity: Entity)
    fun onCallCardClick(call: Call)
    fun onDialogResidentClick(entity: Entity)
    fun onDialogDismiss()
}
