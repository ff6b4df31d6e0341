/*
 * Shows an entity as a compact clickable row: a small bordered thumbnail of its photo beside its
 * name in small outline-coloured text. A preview renders it with the first mock entity.
 */
package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.zalrolin.healthcall.healthcall.data.datasource.entityListMock
import com.zalrolin.healthcall.healthcall.data.model.Entity

@Composable
fun CollaboratorTinyCard(
    entity: Entity,
    modifier: Modifier = Modifier,
    onClick: () -> Unit = {}
) {
    // The caller's modifier is applied before fillMaxWidth and clickable, so any padding it adds
    // lies outside the tappable area. In the preview, the 16dp padding therefore surrounds the
    // click region. The centre alignment lines the 24dp image up with the text.
    Row(modifier = modifier.fillMaxWidth().clickable { onClick() }, verticalAlignment = Alignment.CenterVertically){
        // The image is clipped to a 24dp square with 4dp corners, and a 1dp white border at 75%
        // opacity is drawn around it.
        Box(
            modifier = Modifier
                .size(24.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(1.dp, Color.White.copy(alpha = 0.75f), RoundedCornerShape(4.dp))
        ) {
            // Coil loads photoUrl asynchronously and crops it to fill the box. A null
            // contentDescription marks the image as decorative, leaving the name text to describe
            // the row.
            AsyncImage(
                model = ImageRequest.Builder(LocalContext.current).data(entity.photoUrl).build(),
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .clip(RoundedCornerShape(5.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = entity.name,
            color = MaterialTheme.colorScheme.outline,
            fontSize = 12.sp,
        )
    }
}
/**
 * first() throws if entityListMock is empty.
 */
@Preview
@Composable
fun CollaboratorTinyCardPreview() {
    CollaboratorTinyCard(
        entity = entityListMock.first(),
        modifier = Modifier.padding(16.dp),
        onClick = {}
    )
}
