/*
 * Outcome of an LED strip command that returns no data.
 */
package com.zalrolin.healthcall.healthcall.services.led

/**
 * Commands without a reply: Success, or Failure with a message.
 */
sealed interface LedStripResult {
    data object Success : LedStripResult
    data class Failure(val message: String) : LedStripResult
}
