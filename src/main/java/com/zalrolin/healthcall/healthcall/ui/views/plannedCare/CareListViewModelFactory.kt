/*
 * Lets ViewModelProvider build CareListViewModel despite its constructor argument by passing in
 * the Entity held here. Any other requested class throws IllegalArgumentException.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedCare

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.zalrolin.healthcall.healthcall.data.model.Entity

class CareListViewModelFactory(
    private val entity: Entity
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(CareListViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return CareListViewModel(entity) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
