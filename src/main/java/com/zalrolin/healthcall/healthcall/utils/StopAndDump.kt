/*
 * The contract for a callback: run reports a String result through onSuccess, or a Throwable
 * through onError.
 */
package com.zalrolin.healthcall.healthcall.utils

interface StopAndDump {
    fun run(onSuccess: (String) -> Unit, onError: (Throwable) -> Unit)
}
