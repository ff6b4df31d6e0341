/*
 * Maps category codes "1" to "5" to a string resource and an icon for Compose screens. Each entry
 * sets either a Lucide vector or a drawable id; label and icon resolve them during composition.
 */
package com.zalrolin.healthcall.healthcall.data.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource

import com.composables.icons.lucide.Armchair
import com.composables.icons.lucide.Heater
import com.composables.icons.lucide.Lucide
import com.composables.icons.lucide.Plug
import com.composables.icons.lucide.Wifi
import com.zalrolin.healthcall.healthcall.R

enum class TechCategory(
    val code: String,
    @param:StringRes val labelRes: Int,
    @param:DrawableRes val vectorId: Int? = null,
    val lucideIcon: ImageVector? = null
) {
    ELECTRICITY("1", R.string.tech_electricity, lucideIcon = Lucide.Plug),
    SANITARY("2", R.string.tech_sanitary, vectorId = R.drawable.toilet),
    FURNITURE("3", R.string.tech_furniture, lucideIcon = Lucide.Armchair),
    HEATING("4", R.string.tech_heating, lucideIcon = Lucide.Heater),
    TECHNOLOGY("5", R.string.tech_technology, lucideIcon = Lucide.Wifi);

    /**
     * Prefers the Lucide vector; only SANITARY loads its drawable, and an entry with neither would
     * yield null.
     */
    @Composable
    fun icon(): ImageVector? =
        if (lucideIcon != null) lucideIcon
        else vectorId?.let { ImageVector.vectorResource(it) }

    @Composable
    fun label(): String = stringResource(labelRes)

    companion object {
        // Linear search over entries; an unknown code such as "9" returns null rather than
        // throwing.
        fun fromCode(code: String): TechCategory? = entries.firstOrNull { it.code == code }
    }
}
