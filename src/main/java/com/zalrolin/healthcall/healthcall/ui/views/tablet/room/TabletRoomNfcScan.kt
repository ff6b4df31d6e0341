/*
 * Bundles a sequence number, a personnel code and a presence flag into one value.
 */
package com.zalrolin.healthcall.healthcall.ui.views.tablet.room

data class TabletRoomNfcScan(
    val sequence: Long,
    val personnelCode: String,
    val isPresent: Boolean,
)
