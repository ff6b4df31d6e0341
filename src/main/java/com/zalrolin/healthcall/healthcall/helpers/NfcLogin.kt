/*
 * Signs the device in with the number read from an NFC badge, fetches that user's services and
 * posts them back, then restarts the app. Each step starts inside the previous step's onSuccess,
 * so the steps run strictly in order. A failure at any step stops the chain with only a log line.
 * The login call takes the device uuid from shared preferences and the battery state. The service
 * calls use the saved user's deviceId instead.
 */
package com.zalrolin.healthcall.healthcall.helpers

import android.content.Context
import android.util.Log

import com.zalrolin.healthcall.healthcall.data.managers.BatteryStatusManager
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.NfcApiResponse
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.utils.AppUtils

import kotlinx.serialization.json.Json

/**
 * TAG is used only for the login step and its errors. The service steps log under fixed tags.
 */
fun loginToGroovitApi(TAG: String, nfcResponse: NfcApiResponse, context: Context) {
    Log.d(TAG, "Receive a login nfc message: $nfcResponse")

    // This is a chain of login, save user, fetch services, post services. The app restarts only if
    // all four succeed. Any error just logs and leaves the app running.
    GroovitApiClient.postLoginPersonnel(
        uuid = SharedPreferenceHelper.getString("deviceUuid", "").toString(),
        code = nfcResponse.number,
        battery = BatteryStatusManager.batteryPercent,
        isCharging = BatteryStatusManager.isCharging,
        onSuccess = { response ->
            val user = try {
                // Default Json settings are used, so a key that User does not declare makes
                // decoding throw and ends the chain here.
                Json.decodeFromString<User>(response)
            } catch (e: Exception) {
                Log.e(TAG, "Error logging in: $e")
                // Returning from the onSuccess lambda skips saving the user, the device name and
                // both service calls.
                return@postLoginPersonnel
            }

            UserManager.saveUser(user)
            val savedUser = UserManager.getUser()!!
            SharedPreferenceHelper.saveString("deviceName", savedUser.smartphoneName)

            Log.e(TAG, "Response USER: $response")
            Log.e(TAG, "User logged in: $savedUser")

            // Get services + sent services
            GroovitApiClient.getService(
                uuid = savedUser.deviceId, onSuccess = { serviceResponse ->
                    Log.e("HealthCallDEV", "Services fetched : $serviceResponse")

                    GroovitApiClient.postService(
                        uuid = savedUser.deviceId,
                        serviceJson = serviceResponse,
                        code = savedUser.code,
                        clientNumber = savedUser.clientNumber,
                        onSuccess = {
                            Log.d("NfcHelper", it)

                            // Redémarre après login réussi
                            AppUtils.restartApp(context)

                        },
                        onError = {
                            Log.e(
                                "HealthCallDEV",
                                "Error while posting services: $it"
                            )
                        })

                }, onError = {
                    Log.e(TAG, "Error logging in: $it")
                })
        }, onError = {
            Log.e(TAG, "Error logging in: $it")
        })
}
