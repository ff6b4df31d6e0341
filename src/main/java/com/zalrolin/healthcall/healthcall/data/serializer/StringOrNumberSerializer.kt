/*
 * Lets a String property read a JSON value that is either a string or a number, keeping the
 * number's text unchanged.
 */
package com.zalrolin.healthcall.healthcall.data.serializer

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lit une valeur JSON chaîne ou nombre en String ("2024-10-15" ou 0 donne "0") ; l'écrit en chaîne.
 * Json seulement ; un objet ou un tableau échoue.
 */
object StringOrNumberSerializer : KSerializer<String> {
    /**
     * Declared as a STRING primitive, so the value appears as a plain string to the format.
     */
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("StringOrNumber", PrimitiveKind.STRING)

    /**
     * Always written as a JSON string, so a number read in as 0 goes back out as "0".
     */
    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)

    /**
     * The cast throws for any non-Json decoder. jsonPrimitive throws for an object or an array.
     * content gives a number's text without quotes.
     */
    override fun deserialize(decoder: Decoder): String =
        (decoder as JsonDecoder).decodeJsonElement().jsonPrimitive.content
}
