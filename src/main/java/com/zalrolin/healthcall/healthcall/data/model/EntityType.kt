/*
 * Enum of entity kinds that serializes each constant by its @SerialName and also keeps the same
 * text in code.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class EntityType(val code: String) {
    @SerialName("resident")
    RESIDENT("resident"),
    @SerialName("collaborator")
    COLLABORATOR("collaborator"),
    @SerialName("local")
    LOCAL("local"),
    @SerialName("fire")
    FIRE("fire"),
    @SerialName("motion")
    MOTION("motion"),
    @SerialName("scream")
    SCREAM("scream"),
    @SerialName("door")
    DOOR("door"),
    @SerialName("none")
    NONE("none")
}
