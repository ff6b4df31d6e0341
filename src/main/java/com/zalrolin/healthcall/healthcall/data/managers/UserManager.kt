/*
 * Stores a User as JSON under one preference key; getUser decodes it and overlays a separately
 * stored device id, yielding null when no string is found or decoding throws.
 */
package com.zalrolin.healthcall.healthcall.data.managers

import android.util.Log
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import kotlinx.serialization.json.Json

object UserManager {
    private const val USER_KEY = "user"
    
    fun saveUser(user: User) {
        val userJson = Json.encodeToString(User.serializer(), user)
        SharedPreferenceHelper.saveString(USER_KEY, userJson)
    }
    
    fun getUser(): User? {
        val userJson = SharedPreferenceHelper.getString(USER_KEY)
        return userJson?.let {
            try {
                val user = Json.decodeFromString(User.serializer(), it)
                // deviceId always comes from the "deviceUuid" preference on each read, not from
                // the stored JSON, and falls back to an empty string.
                val savedDeviceId = SharedPreferenceHelper.getString("deviceUuid", "") ?: ""
                user.deviceId = savedDeviceId
                user
            } catch (e: Exception) {
                null
            }
        }
    }
    
    // Même lecture que getUser(), en propriété (UserManager.user)
    val user: User?
        @JvmName("currentUser") get() = getUser()

    fun clearUser() {
        // Resets the deviceCheckDone flag along with removing the stored user JSON.
        SharedPreferenceHelper.saveBoolean("deviceCheckDone", false)
        SharedPreferenceHelper.remove(USER_KEY)
        Log.d("Test", "try to remove user but user is : ${getUser()}")
    }
}
