package com.zalrolin.healthcall.healthcall.utils.extensions

import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * Trace une ligne de [width] en haut de l'élément, sur toute sa largeur.
 */
fun Modifier.topBorder(width: Dp, color: Color): Modifier = drawBehind {
    val stroke = width.toPx()
    drawLine(color, Offset(0f, stroke / 2), Offset(size.width, stroke / 2), stroke)
}
