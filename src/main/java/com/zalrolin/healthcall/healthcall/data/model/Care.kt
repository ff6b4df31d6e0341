package com.zalrolin.healthcall.healthcall.data.model

import java.util.Date

/**
 * The receiver is milliseconds since the epoch, as java.util.Date expects.
 */
fun Long.toDate(): Date = Date(this)
