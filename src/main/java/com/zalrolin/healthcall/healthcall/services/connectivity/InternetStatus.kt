package com.zalrolin.healthcall.healthcall.services.connectivity

/** 
 * Lightweight enum describing the device's internet connectivity as observed by the app.
 */
enum class InternetStatus {
  /**
   * Only two states; "not yet known" is expressed as a null InternetStatus.
   */
  Online,
  Offline,
}
