/*
 * Converts a map from care category to count to and from a JSON object keyed by category code,
 * such as {"1": 2, "3": 1}. It works only with Json encoders and decoders and throws
 * IllegalStateException with any other format.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.buildSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

object CareListSerializer : KSerializer<Map<CareCategory, Int>> {
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor =
        buildSerialDescriptor("CareList", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): Map<CareCategory, Int> {
        val jsonDecoder = decoder as? JsonDecoder
            ?: error("This serializer can be used only with Json format")
        val jsonObject = jsonDecoder.decodeJsonElement() as? JsonObject
            ?: error("Expected JsonObject for CareList")

        // Drops entries whose key is no category code or whose value is no integer, so {"1": 2,
        // "9": 4, "3": "x"} yields only MEDICATION to 2. A value that is an object or array throws
        // instead, because jsonPrimitive fails on it.
        return jsonObject.mapNotNull { (key, value) ->
            val category = CareCategory.fromCode(key)
            val intVal = value.jsonPrimitive.intOrNull
            if (category != null && intVal != null) category to intVal else null
        }.toMap()
    }

    override fun serialize(encoder: Encoder, value: Map<CareCategory, Int>) {
        val jsonEncoder = encoder as? JsonEncoder
            ?: error("This serializer can be used only with Json format")
        val jsonObject = buildJsonObject {
            // Writes each category under its code with the count as a JSON number, so an empty map
            // gives {}.
            value.forEach { (category, qty) ->
                put(category.code, JsonPrimitive(qty))
            }
        }
        jsonEncoder.encodeJsonElement(jsonObject)
    }
}
