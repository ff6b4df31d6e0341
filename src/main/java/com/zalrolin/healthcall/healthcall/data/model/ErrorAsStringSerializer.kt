package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.JsonTransformingSerializer
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull

/**
 * Sérialiseur tolérant pour le champ `error` de la réponse API.
 * - Si `error` est une string → on la garde telle quelle.
 * - Si `error` est un nombre entier → on propage l'entier en string (ex: 123 → "123").
 * - Si `error` est une autre valeur (null, boolean, nombre non entier, objet, etc.) → `JsonNull`,
 *   que le sérialiseur enveloppé, nullable, décode en champ null.
 */
@Suppress("UNCHECKED_CAST")
object ErrorAsStringSerializer : JsonTransformingSerializer<String>(String.serializer().nullable as KSerializer<String>) {

    /**
     * The string check runs first, so a quoted "123" stays a string, even though intOrNull would
     * also parse it.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        return when {
            // string explicite : tel quel
            element is JsonPrimitive && element.isString -> {
                element
            }
            // nombre entier : on conserve sa valeur (ex: erreur => 123)
            element is JsonPrimitive && element.intOrNull != null -> {
                // Decimals like 12.5, booleans and integers beyond Int range have no intOrNull and
                // fall through to JsonNull.
                JsonPrimitive(element.int.toString())
            }
            // toute autre valeur : null
            else -> {
                JsonNull.let{
                    JsonNull
                }
            }
        }
    }
}
