/*
 * Two tech kinds, written by TechTypeSerializer as "1" and "2".
 */
package com.zalrolin.healthcall.healthcall.data.model

enum class TechType {
    CONVENIENCE,
    OTHER,
}
