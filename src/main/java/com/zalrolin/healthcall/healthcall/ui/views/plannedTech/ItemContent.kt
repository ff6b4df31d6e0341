package com.zalrolin.healthcall.healthcall.ui.views.plannedTech

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

// One 80dp image per URL in the lazy list
internal fun LazyListScope.itemContent(items: List<String>) {
    // No key is given, so rows are identified by position; an empty list adds no rows.
    items(items) { url ->
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.size(80.dp)
        )
    }
}
