/*
 * Converts a map from TechCategory to a count into a JSON object keyed by each category's code,
 * and back again. It works only through the Json format's element-level encoder and decoder.
 * Serializing writes every entry as a numeric property. Deserializing reads the whole object and
 * keeps only the entries whose key resolves to a category and whose value reads as an integer, so
 * unknown keys shrink the map instead of failing.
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

object TechListSerializer : KSerializer<Map<TechCategory, Int>> {
    @OptIn(InternalSerializationApi::class)
    override val descriptor: SerialDescriptor = buildSerialDescriptor("TechList", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Map<TechCategory, Int>) {
        // The cast comes first, so any non-Json format fails at once with IllegalStateException
        // before anything is written.
        val jsonEncoder = encoder as? JsonEncoder ?: throw IllegalStateException("This serializer can be used only with Json format")
        val mapList = buildJsonObject {
            value.forEach {(techCategory, techNumber) ->
                put(techCategory.code, JsonPrimitive(techNumber))
            }
        }
        jsonEncoder.encodeJsonElement(mapList)
    }

    override fun deserialize(decoder: Decoder): Map<TechCategory, Int> {
        val jsonDecoder = decoder as? JsonDecoder ?: throw IllegalStateException("This serializer can be used only with Json format")
        val jsonElement = jsonDecoder.decodeJsonElement()
        // An array or bare primitive at this position throws IllegalStateException here.
        check(jsonElement is JsonObject) { "Expected JsonObject for TechList" }

        return jsonElement.entries.mapNotNull { (key, value) ->
            val category = TechCategory.fromCode(key)
            // A value such as "x" or 2.5 gives a null count and the entry is dropped, while a
            // nested object or array value makes jsonPrimitive throw.
            val count = value.jsonPrimitive.intOrNull
            if (category != null && count != null) category to count else null
        }.toMap()
    }
}
