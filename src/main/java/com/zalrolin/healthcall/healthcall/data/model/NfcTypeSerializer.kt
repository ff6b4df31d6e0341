/*
 * Maps NfcType to and from its `type` string as a primitive JSON string, so the wire holds "login"
 * rather than the enum name LOGIN.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object NfcTypeSerializer : KSerializer<NfcType> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("NfcType", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: NfcType) {
        encoder.encodeString(value.type)
    }

    override fun deserialize(decoder: Decoder): NfcType {
        val typeString = decoder.decodeString()
        // The match is exact and case-sensitive: "presence" gives PRESENCE, while "Presence" or an
        // empty string throws and fails the enclosing decode.
        return NfcType.entries.find { it.type == typeString }
            ?: throw IllegalArgumentException("Unknown NfcType: $typeString")
    }
}
