/*
 * Lists resident statuses, each keeping in apiName the same string it is serialized under.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class ResidentStatus(val apiName: String) {
    /**
     * PRESENT goes to and from the wire as "enabled", not "present".
     */
    @SerialName("enabled")
    PRESENT("enabled"),

    @SerialName("absent")
    ABSENT("absent"),

    @SerialName("disabled")
    DISABLED("disabled")
}
