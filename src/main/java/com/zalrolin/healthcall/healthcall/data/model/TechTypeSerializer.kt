/*
 * Maps TechType to and from a numeric string code, with CONVENIENCE as "1" and OTHER as "2".
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object TechTypeSerializer : KSerializer<TechType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("TechType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: TechType) {
        val stringValue = when (value) {
            TechType.CONVENIENCE -> "1"
            TechType.OTHER -> "2"
        }
        encoder.encodeString(stringValue)
    }

    override fun deserialize(decoder: Decoder): TechType {
        // Decoding is lenient: only "1" yields CONVENIENCE, and any other string, such as "2" or
        // "7", becomes OTHER, so an unknown code never raises an error.
        return when (decoder.decodeString()) {
            "1" -> TechType.CONVENIENCE
            else -> TechType.OTHER
        }
    }
}
