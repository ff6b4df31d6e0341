/*
 * Lets a ViewModel provider build TechListViewModel with its entity argument; any other requested
 * class throws.
 */
package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.zalrolin.healthcall.healthcall.data.model.Entity

class TechListViewModelFactory(
    private val entity: Entity
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // isAssignableFrom also accepts a request for ViewModel itself.
        if (modelClass.isAssignableFrom(TechListViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return TechListViewModel(entity) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
