/*
 * The two keyboard visibility values reported by keyboardAsState.
 */
package com.zalrolin.healthcall.healthcall.ui

enum class KeyboardState {
    Opened, Closed
}
