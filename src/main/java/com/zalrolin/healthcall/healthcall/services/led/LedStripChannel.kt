/*
 * Maps each strip channel to the token used in serial commands.
 */
package com.zalrolin.healthcall.healthcall.services.led

enum class LedStripChannel(internal val protocolName: String) {
    RED("RED"),
    GREEN("GREEN"),
    BLUE("BLUE"),
}
