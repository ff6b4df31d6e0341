/*
 * Renders a compact, clickable row showing an entity's photo beside its name, plus two previews
 * that feed it the first item of mock lists. The entity's type picks the frame around the 56dp
 * photo, and Coil loads the image asynchronously from its photo URL. Clicks on any part of the row
 * go to the caller's onClick callback.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import coil.request.ImageRequest

import com.zalrolin.healthcall.healthcall.data.datasource.entityDoorMock
import com.zalrolin.healthcall.healthcall.data.datasource.entityListMock
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityType

/**
 * The caller's modifier comes before fillMaxWidth and clickable, so padding passed in (as the
 * previews do) lies outside the clickable area. onClick defaults to a no-op, but the row is still
 * clickable.
 */
@Composable
fun ResidentTinyCard(
    entity: Entity,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
        modifier = modifier
            .fillMaxWidth()
            .clickable { onClick() }
    ) {
        // Residents and collaborators get a shadowed, bordered frame; other entities a plain one
        val cardImage =
            if (entity.type == EntityType.RESIDENT || entity.type == EntityType.COLLABORATOR) {
                // Shadow and border come before the clip and use the same 8dp shape as the clip,
                // so all three share one outline.
                Modifier
                    .size(56.dp)
                    .shadow(2.dp, RoundedCornerShape(8.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.75f), RoundedCornerShape(8.dp))
                    .clip(RoundedCornerShape(8.dp))
            } else {
                // Both frames are 56dp, so names line up whatever the entity type.
                Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(8.dp))
            }
        Box(
            modifier = cardImage,
            contentAlignment = Alignment.TopStart
        ) {
            // The null contentDescription leaves the image unlabelled for screen readers, while
            // the name text next to it is still read. Crop scales the photo to cover the square
            // and cuts off whatever overflows.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current)
                    .data(entity.photoUrl)
                    .build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(9.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(
            modifier = Modifier.width(8.dp)
        )
        Text(
            text = entity.name,
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 20.sp
        )
        // This fixed 16dp gap follows the name.
        Spacer(
            modifier = Modifier.width(16.dp)
        )
    }
}

@Preview
@Composable
fun ResidentTinyCardPreview() {
    // first() throws NoSuchElementException if the mock list is empty.
    val entityModel = entityListMock.first()
    ResidentTinyCard(
        entity = entityModel,
        modifier = Modifier.padding(16.dp),
        onClick = {}
    )
}

@Preview
@Composable
fun DoorResidentTinyCardPreview() {
    // Uses the first entry of the door mock list, and the frame is the one its type selects.
    val entityModel = entityDoorMock.first()
    ResidentTinyCard(
        entity = entityModel,
        modifier = Modifier.padding(16.dp),
        onClick = {}
    )
}
