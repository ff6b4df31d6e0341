/*
 * Lists care categories, each with a string code from "1" to "5", a Material icon and an English
 * label, and looking up a code that matches no category returns null.
 */
package com.zalrolin.healthcall.healthcall.data.model

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Help
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Healing
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.ui.graphics.vector.ImageVector

enum class CareCategory(
    val code: String,
    val icon: ImageVector,
    val label: String
) {
    MEDICATION("1", Icons.Default.Person, "Medication"),
    MANIPULATION("2", Icons.Default.Healing, "Manipulation"),
    MEASUREMENT("3", Icons.Default.Notifications, "Measurement"),
    CONTROL("4", Icons.Default.Check, "Control"),
    OTHER("5", Icons.AutoMirrored.Filled.Help, "Other");

    companion object {
        /**
         * Uses an exact string match, so "01" or " 1" returns null.
         */
        fun fromCode(code: String): CareCategory? = entries.find { it.code == code }
        /**
         * Compares against the decimal text of the Int, so 3 finds MEASUREMENT and 0 or 6 return
         * null.
         */
        fun fromCode(code: Int): CareCategory? = entries.find { it.code == code.toString() }
    }
}
