/*
 * Draws one tappable navigation bar item: a transparent, fully rounded Surface that stacks a
 * caller-supplied icon above a caller-supplied label and shows a blue20 ripple when tapped. A
 * preview renders it with a Home icon and label.
 */
package com.zalrolin.healthcall.healthcall.ui.components.navbar

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.zalrolin.healthcall.healthcall.ui.theme.blue20

@Composable
fun CustomNavigationBarItem(
    icon: @Composable () -> Unit,
    label: @Composable () -> Unit,
    onClick: () -> Unit,
    modifier: Modifier
) {
    // Remembered so the same source survives recomposition; clickable reports press state through
    // it to the ripple.
    val interactionSource = remember { MutableInteractionSource() }
    // Clip comes before padding and clickable, so the 8.dp padding is part of the tap area and the
    // 38.dp unbounded ripple is cut to the rounded outline. The transparent color lets the bar's
    // background show through.
    Surface(
        modifier = modifier
            .clip(RoundedCornerShape(100))
            .padding(vertical = 8.dp)
            .clickable(
                interactionSource = interactionSource, indication = ripple(
                    bounded = false, radius = 38.dp, color = blue20
                ), onClick = onClick
            ), color = Color.Transparent
    ) {
        // This 6.dp by 4.dp inner padding adds to the outer 8.dp vertical padding.
        Column(
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally

        ) {
            icon()
            // Keeps a 2.dp gap between the icon and the label below it.
            Spacer(Modifier.Companion.height(2.dp))
            label()
        }
    }
}

@Preview
@Composable
fun CustomNavigationBarItemPreview() {
    // Modifier has no default, so even the preview must pass one.
    CustomNavigationBarItem(icon = { Icon(Icons.Default.Home, contentDescription = "Home") },
        label = { Text(text = "Home") },
        onClick = { },
        modifier = Modifier)
}
