/*
 * Two-valued connectivity state: the device is either Online or Offline.
 */
package com.zalrolin.healthcall.healthcall.utils.connectivity

enum class InternetStatus {
    Online,
    Offline
}
