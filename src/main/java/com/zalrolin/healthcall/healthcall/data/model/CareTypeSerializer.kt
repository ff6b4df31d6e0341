/*
 * Encodes CareType as the string "1" or "2" and reads it back from that string.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object CareTypeSerializer : KSerializer<CareType> {
    override val descriptor = PrimitiveSerialDescriptor("CareType", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: CareType) {
        encoder.encodeString(
            when (value) {
                CareType.MEDICATION -> "1"
                CareType.PRESTATION -> "2"
            }
        )
    }

    /**
     * Only "1" decodes to MEDICATION, so any other code, such as "3", reads as PRESTATION rather
     * than failing.
     */
    override fun deserialize(decoder: Decoder): CareType = when (decoder.decodeString()) {
        "1" -> CareType.MEDICATION
        else -> CareType.PRESTATION
    }
}
