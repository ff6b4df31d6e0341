package com.zalrolin.healthcall.healthcall.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Composant réutilisable qui affiche une icône (ImageVector) avec un badge de notification
 */
@Composable
fun IconWithBadge(
    icon: ImageVector,
    contentDescription: String?,
    badgeCount: Int = 0,
    iconSize: Dp = 24.dp,
    iconTint: Color = LocalContentColor.current,
    badgeColor: Color = MaterialTheme.colorScheme.error,
    badgeContentColor: Color = MaterialTheme.colorScheme.onError,
    disabled: Boolean = false,
    defaultTint: Color = LocalContentColor.current,
    disabledTint: Color = Color.Gray,
    modifier: Modifier = Modifier
) {
    // Determine the final icon tint based on disabled state and provided tint
    val finalIconTint = when {
        disabled -> disabledTint
        // Disabled wins over every tint. Because iconTint defaults to LocalContentColor.current,
        // passing that same color explicitly looks like no tint was given, and defaultTint is used
        // instead.
        iconTint != LocalContentColor.current -> iconTint
        else -> defaultTint
    }

    IconWithBadgeInternal(
        content = {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
                tint = finalIconTint
            )
        },
        badgeCount = badgeCount,
        iconSize = iconSize,
        badgeColor = badgeColor,
        badgeContentColor = badgeContentColor,
        modifier = modifier
    )
}

/**
 * Composant réutilisable qui affiche une icône drawable avec un badge de notification
 */
@Composable
fun IconWithBadge(
    painter: Painter, // Pour les ressources drawable: painterResource(android.R.drawable.ic_dialog_email)
    contentDescription: String?,
    badgeCount: Int = 0,
    iconSize: Dp = 24.dp,
    iconTint: Color = LocalContentColor.current,
    badgeColor: Color = MaterialTheme.colorScheme.error,
    badgeContentColor: Color = MaterialTheme.colorScheme.onError,
    disabled: Boolean = false,
    defaultTint: Color = LocalContentColor.current,
    disabledTint: Color = Color.Gray,
    modifier: Modifier = Modifier
) {
    // Determine the final icon tint based on disabled state and provided tint
    val finalIconTint = when {
        disabled -> disabledTint
        // As in the ImageVector overload, an iconTint equal to the ambient content color falls
        // through to defaultTint.
        iconTint != LocalContentColor.current -> iconTint
        else -> defaultTint
    }

    IconWithBadgeInternal(
        content = {
            Icon(
                painter = painter,
                contentDescription = contentDescription,
                modifier = Modifier.size(iconSize),
                tint = finalIconTint
            )
        },
        badgeCount = badgeCount,
        iconSize = iconSize,
        badgeColor = badgeColor,
        badgeContentColor = badgeContentColor,
        modifier = modifier
    )
}

/**
 * Composant interne qui gère la logique commune d'affichage du badge
 */
@Composable
private fun IconWithBadgeInternal(
    content: @Composable () -> Unit,
    badgeCount: Int,
    iconSize: Dp,
    badgeColor: Color,
    badgeContentColor: Color,
    modifier: Modifier
) {
    // Calculate the font scale factor
    val fontScale = LocalDensity.current.fontScale
    // The badge scales with the user's font scale only, not with screen density, so larger text
    // keeps the digits inside the badge.
    val baseBadgeHeight = 17.dp

    // The outer box is 8dp wider and 4dp taller than the icon, e.g. a 24dp icon gives 32dp by
    // 28dp. The icon sits bottom-start, so the top-end badge mostly covers that spare margin
    // rather than the icon's center.
    Box(
        modifier = modifier
            // Leave room around the icon for the badge
            .size(width = (iconSize + 8.dp), height = (iconSize + 4.dp))
    ) {
        // L'icône principale
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.BottomStart
        ) {
            content()
        }

        // Le badge (seulement si badgeCount > 0)
        if (badgeCount > 0) {
            // Scale the badge dimensions based on the font scale factor
            val currentBadgeHeight = baseBadgeHeight * fontScale
            // Reached only for counts of 1 or more; zero and negative counts draw no badge. At
            // fontScale 1.3 the height is 17 × 1.3 = 22.1dp, and a count of 42 gets a width of 24
            // × 1.3 = 31.2dp.
            val badgeWidth = when {
                // Width equal to height keeps single digits circular.
                badgeCount <= 9 -> currentBadgeHeight // Maintain circular shape for single digits
                badgeCount <= 99 -> 24.dp * fontScale
                else -> 30.dp * fontScale
            }

            // At font scales above 1.0 the badge is pushed 4dp right and 4dp up, past the box's
            // top-end corner, to make room for its larger size.
            Badge(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    // Adjust offset based on scale
                    .offset(x = if (fontScale > 1.0f) 4.dp else 0.dp, y = if (fontScale > 1.0f) (-4).dp else 0.dp)
                    .size(width = badgeWidth, height = currentBadgeHeight), // Apply dynamic size
                containerColor = badgeColor,
                contentColor = badgeContentColor
            ) {
                Text(
                    text = when {
                        // Counts above 99 share one label, so the widest badge (30dp times the
                        // scale) only ever holds three characters.
                        badgeCount > 99 -> "99+"
                        else -> badgeCount.toString()
                    },
                    fontSize = MaterialTheme.typography.labelSmall.fontSize,
                    fontWeight = FontWeight.Bold
                )
            }
        }
    }
}

/**
 * Version simplifiée de IconWithBadge avec contentDescription par défaut (ImageVector)
 */
@Composable
fun IconWithBadge(
    icon: ImageVector,
    badgeCount: Int,
    modifier: Modifier = Modifier
) {
    // With a null contentDescription, accessibility services treat the icon as decorative, so the
    // badge count is not announced. Every other parameter keeps its default.
    IconWithBadge(
        icon = icon,
        contentDescription = null,
        badgeCount = badgeCount,
        modifier = modifier
    )
}

/**
 * Version simplifiée de IconWithBadge avec contentDescription par défaut (drawable)
 */
@Composable
fun IconWithBadge(
    painter: Painter, // Pour les ressources drawable: painterResource(android.R.drawable.ic_dialog_email)
    badgeCount: Int,
    modifier: Modifier = Modifier
) {
    // Same as the ImageVector shortcut: no content description and default tint, size and colors.
    IconWithBadge(
        painter = painter,
        contentDescription = null,
        badgeCount = badgeCount,
        modifier = modifier
    )
}

// === EXEMPLES D'UTILISATION ===

@Preview(showBackground = true)
@Composable
fun IconWithBadgePreview() {
    // The third sample is disabled, so it draws in disabledTint even though defaultTint is blue.
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Version simplifiée sans contentDescription
        IconWithBadge(Icons.Default.Notifications, 3)

        // Version simplifiée avec drawable
        IconWithBadge(painterResource(id = android.R.drawable.ic_dialog_email), 42)

        // Utilisation simple avec contentDescription personnalisé
        IconWithBadge(
            icon = Icons.Default.Email,
            contentDescription = "Email",
            badgeCount = 5,
            disabled = true,
            defaultTint = Color.Blue,
            disabledTint = Color.Gray
        )

        val icon = painterResource(android.R.drawable.ic_dialog_info)
        // Version avec paramètres personnalisés
        IconWithBadge(
            painter = icon,
            contentDescription = "Panier",
            badgeCount = 7,
            iconSize = 32.dp,
            badgeColor = Color.Red,
            badgeContentColor = Color.White,
            defaultTint = Color.Blue,
        )
    }
}
