/*
 * Lists the value types a preference can hold, each with a display label; from infers the type of
 * a stored value, and parse turns edited text back into that type.
 */
package com.zalrolin.healthcall.healthcall.ui.views.maintenance

internal enum class PreferenceValueType(val label: String) {
    STRING("String"),
    BOOLEAN("Boolean"),
    INTEGER("Integer"),
    LONG("Long"),
    FLOAT("Float"),
    STRING_SET("String set");

    companion object {
        /**
         * Any Set maps to STRING_SET, and a value matching no case, such as a String, falls back
         * to STRING.
         */
        fun from(value: Any): PreferenceValueType {
            return when (value) {
                is Boolean -> BOOLEAN
                is Int -> INTEGER
                is Long -> LONG
                is Float -> FLOAT
                is Set<*> -> STRING_SET
                else -> STRING
            }
        }
    }

    /**
     * Errors from toInt, toLong, toFloat or error become Result.failure; for example,
     * INTEGER.parse("12a") fails, while STRING_SET.parse("a, b,,a") gives {a, b}.
     */
    fun parse(rawValue: String): Result<Any> {
        return runCatching {
            when (this) {
                STRING -> rawValue
                BOOLEAN -> rawValue.toBooleanStrictOrNull()
                    ?: error("La valeur doit être true ou false")
                INTEGER -> rawValue.toInt()
                LONG -> rawValue.toLong()
                FLOAT -> rawValue.toFloat()
                STRING_SET -> rawValue
                    .split(',')
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .toSet()
            }
        }
    }
}
