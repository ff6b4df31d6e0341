/*
 * Two kinds of care, written as "1" and "2" by CareTypeSerializer.
 */
package com.zalrolin.healthcall.healthcall.data.model

enum class CareType {
    MEDICATION,
    PRESTATION,
}
