/*
 * Predefined colors given as red, green and blue levels from 0 to 255, which setSolid scales by
 * brightness.
 */
package com.zalrolin.healthcall.healthcall.services.led

enum class LedStripColor(
    internal val red: Int,
    internal val green: Int,
    internal val blue: Int,
) {
    RED(255, 0, 0),
    GREEN(0, 255, 0),
    BLUE(0, 0, 255),
    YELLOW(252, 217, 0),
    CYAN(55, 170, 223),
    PINK(255, 46, 192),
    VIOLET(153, 31, 194),
    MAGENTA(192, 8, 171),
    WHITE(255, 255, 255),
}
