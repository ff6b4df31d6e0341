package com.zalrolin.healthcall.healthcall.utils

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object DeviceInformation {

    private const val TAG = "DeviceInformation"
    private const val PREFS_NAME = "device_info_prefs"
    private const val KEY_UUID = "uuid"

    suspend fun getAllDeviceInformation(context: Context): Map<String, String?> {
        val uuid = this.getUuid(context)
        // This can be null even when uuid was stored from an advertising ID, since tracking may
        // have been limited since then.
        val advertisingId = this.getAdvertisingId(context)
        return mapOf(
            "uuid" to uuid,
            "advertisingId" to advertisingId
        )
    }

    /**
     * Later calls return the stored value. The first call stores the advertising ID, or a random
     * UUID when none is available.
     */
    private suspend fun getUuid(context: Context): String {
        val sharedPreferences: SharedPreferences = context.getSharedPreferences(
            PREFS_NAME,
            Context.MODE_PRIVATE
        )

        // Check if we already have a stored UUID
        val uuid = sharedPreferences.getString(KEY_UUID, null) ?: run {
            // This is null when ad tracking is limited or the lookup fails.
            val advertisingId = getAdvertisingId(context)

            (if (advertisingId.isNullOrEmpty()) {
                UUID.randomUUID().toString()
            } else {
                advertisingId
            }).also {
                // Persist the chosen identifier
                sharedPreferences.edit().putString(KEY_UUID, it).apply()
            }
        }

        Log.d(TAG, "UUID: $uuid")
        return uuid
    }

    private suspend fun getAdvertisingId(context: Context): String? {
        return try {
            // This lookup blocks, so it runs on the IO dispatcher.
            withContext(Dispatchers.IO) {
                AdvertisingIdClient.getAdvertisingIdInfo(context).let {
                    if (it.isLimitAdTrackingEnabled) {
                        null
                    } else {
                        it.id
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get Advertising ID", e)
            null
        }
    }
}
