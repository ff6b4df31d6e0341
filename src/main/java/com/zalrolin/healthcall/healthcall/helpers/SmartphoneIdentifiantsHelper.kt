/*
 * Decodes a JSON array string into an array of SmartphoneCredentials, using one shared lenient
 * Json configuration.
 */
package com.zalrolin.healthcall.healthcall.helpers

import com.zalrolin.healthcall.healthcall.data.model.SmartphoneCredentials
import kotlinx.serialization.json.Json

/**
 * Parses a JSON list of smartphone credentials.
 */
object SmartphoneIdentifiantsHelper {

    /**
     * Unknown keys in each object are skipped instead of failing the decode.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun parseSmartphones(jsonString: String): Array<SmartphoneCredentials> {
        return json.decodeFromString<List<SmartphoneCredentials>>(jsonString).toTypedArray()
    }
}
