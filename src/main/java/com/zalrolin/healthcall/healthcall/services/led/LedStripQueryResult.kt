/*
 * Holds either the text reply of a status or help query, or a failure message.
 */
package com.zalrolin.healthcall.healthcall.services.led

sealed interface LedStripQueryResult {
    data class Success(val response: String) : LedStripQueryResult
    data class Failure(val message: String) : LedStripQueryResult
}
