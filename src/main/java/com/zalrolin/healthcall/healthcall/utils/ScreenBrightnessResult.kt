/*
 * The outcome of a brightness change: either the applied percentage or a user-facing message.
 */
package com.zalrolin.healthcall.healthcall.utils

sealed interface ScreenBrightnessResult {
    data class Success(val percentage: Int) : ScreenBrightnessResult
    data class Failure(val message: String) : ScreenBrightnessResult
}
