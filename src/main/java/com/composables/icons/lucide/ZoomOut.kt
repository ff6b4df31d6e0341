/*
 * Builds a 24×24 stroked vector icon on first read and caches it in a file-private field, so later
 * reads return the same ImageVector instance. Three black paths, 2 units wide with round caps,
 * draw a circle, a diagonal handle and a horizontal bar.
 */
package com.composables.icons.lucide

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

public val Lucide.ZoomOut: ImageVector
    get() {
        // A non-null field means the icon is already built, and only the first read goes on to the
        // builder below.
        if (_ZoomOut != null) {
            return _ZoomOut!!
        }
        _ZoomOut = ImageVector.Builder(name = "ZoomOut", defaultWidth = 24.0.dp, defaultHeight =
                24.0.dp, viewportWidth = 24.0f, viewportHeight = 24.0f).apply {
            path(stroke = SolidColor(Color(0xFF000000)),
                    strokeLineWidth = 2.0f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
                    strokeLineMiter = 1.0f, pathFillType = PathFillType.NonZero) {
                moveTo(19.0f, 11.0f)
                // Each arc has radius 8 around (11, 11). The first two sweep a quarter each, from
                // (19,11) to (11,19) and then to (3,11), and the third spans the 16-unit diameter
                // back to (19,11), closing the circle.
                arcTo(8.0f, 8.0f, 0.0f, false, true, 11.0f, 19.0f)
                arcTo(8.0f, 8.0f, 0.0f, false, true, 3.0f, 11.0f)
                arcTo(8.0f, 8.0f, 0.0f, false, true, 19.0f, 11.0f)
                close()
            }
            path(stroke = SolidColor(Color(0xFF000000)),
                    strokeLineWidth = 2.0f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
                    strokeLineMiter = 1.0f, pathFillType = PathFillType.NonZero) {
                // 16.65 is close to 11 + 8/√2 ≈ 16.66, so the handle starts near the circle's
                // lower-right edge and runs out to (21, 21).
                moveTo(21.0f, 21.0f)
                lineTo(16.65f, 16.65f)
            }
            path(stroke = SolidColor(Color(0xFF000000)),
                    strokeLineWidth = 2.0f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
                    strokeLineMiter = 1.0f, pathFillType = PathFillType.NonZero) {
                // The bar spans x from 8 to 14, centred on the circle's x of 11.
                moveTo(8.0f, 11.0f)
                lineTo(14.0f, 11.0f)
            }
        }
        .build()
        return _ZoomOut!!
    }

private var _ZoomOut: ImageVector? = null
