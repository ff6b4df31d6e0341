/*
 * Kinds of call; CALL is the only value declared.
 */
package com.zalrolin.healthcall.healthcall.data.model

enum class CallType {
    CALL
}
