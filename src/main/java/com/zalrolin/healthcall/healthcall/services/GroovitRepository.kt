/*
 * Holds the app's data calls as one singleton, and each method follows the same path. It reads the
 * current user (or, for the battery status, stored preferences), and reports "User not found" if
 * there is none. Otherwise it passes the device id, client number or user code to the matching
 * GroovitApiClient request. Where a reply is parsed, the JSON is decoded into models before the
 * callback runs. Some methods post their callbacks to the main looper and others call them
 * directly, so callers must not assume one thread for every method. No state is kept in the object
 * itself.
 */
package com.zalrolin.healthcall.healthcall.services

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.zalrolin.healthcall.healthcall.data.managers.BatteryStatusManager
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.ActageItem
import com.zalrolin.healthcall.healthcall.data.model.ActageItemApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Call
import com.zalrolin.healthcall.healthcall.data.model.CallApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Entity
import com.zalrolin.healthcall.healthcall.data.model.EntityCallApi
import com.zalrolin.healthcall.healthcall.data.model.PhotoApiResponse
import com.zalrolin.healthcall.healthcall.data.model.Resident
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.data.model.mapCallApiItemToCall
import com.zalrolin.healthcall.healthcall.data.model.toApiResponseJson
import com.zalrolin.healthcall.healthcall.data.model.toEntityList
import com.zalrolin.healthcall.healthcall.helpers.SharedPreferenceHelper
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import java.io.File
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object GroovitRepository {
    /**
     * Fetches one resident by id. Both outcomes are posted to the main looper, so the caller's
     * callbacks run on the UI thread whichever thread the client replies on.
     */
    fun getResidentById(
        id: String,
        onSuccess: (Resident) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.getOneResident(
            smartphoneUUID = user.deviceId,
            residentId = id,
            clientNumber = user.clientNumber,
            onSuccess = { apiResponse ->
                try {
                    // Logs the raw reply before decoding, so a body that fails to parse can still
                    // be read in the log.
                    Log.wtf("GroovitRepository", "apiResponse: $apiResponse")
                    val result = Json.decodeFromString<Resident>(apiResponse)
                    Handler(Looper.getMainLooper()).post { onSuccess(result) }

                } catch (e: Exception) {
                    // Any decoding exception becomes the fixed message "Parsing error". The
                    // exception itself is dropped, so its detail reaches neither the caller nor
                    // the log.
                    Handler(Looper.getMainLooper()).post { onError("Parsing error") }
                }
            },
            onError = { error ->
                Handler(Looper.getMainLooper()).post { onError(error) }
            }
        )

    }

    /**
     * Asks for the list of actions available for a room, using the user's code and client number.
     * The callbacks here are called directly rather than posted to the main looper.
     */
    fun getEnactmentList(
        roomNumber: String,
        onSuccess: (List<ActageItem>) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }
        GroovitApiClient.postEnactment(
            smartphoneUUID = user.deviceId,
            clientNumber = user.clientNumber,
            code = user.code,
            number = roomNumber,
            onSuccess = { json ->
                Log.d("ActionView", "Actage : $json")
                // Désérialise en List<ActageItemApiResponse> (réponses API brutes)
                val itemsList = try {
                    // Decodes with the client's shared Json instance rather than the default Json,
                    // so whatever settings that instance carries apply to this list.
                    GroovitApiClient.json.decodeFromString<List<ActageItemApiResponse>>(json)
                } catch (e: Exception) {
                    onError("Parsing error : ${e.message}")
                    // Leaves the success lambda after reporting the error. Without this return,
                    // the code would go on to map a list that does not exist, and onSuccess would
                    // never be safe to reach.
                    return@postEnactment
                }

                // Convertit chaque ActageItemApiResponse en ActageItem (modèle UI)
                val items = itemsList.map {
                    // The API's name, comment, photo code and flags, and audio flag fill the UI model.
                    ActageItem(
                        displayName = it.name,
                        needsComment = it.needsComment,
                        photo = it.photo,
                        photoType = it.photoType,
                        audio = it.audio
                    )
                }

                onSuccess(items)
            },
            onError = onError
        )
    }

    /**
     * Finds the ongoing call for a room by downloading every current call and filtering on the
     * device. Callbacks are invoked directly, not posted.
     */
    fun getRoomByRoomNumber(roomNumber: String, onSuccess: (Call) -> Unit, onError: (String) -> Unit) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }
        Log.d("NFCDEBUG","2- Requete d'appel en cours")
        // The current-calls request is keyed by device id and user code only; the room number is
        // not sent to the server.
        GroovitApiClient.appelEnCours(user.deviceId, user.code,
            onSuccess = { apiResponse ->
                Log.e("CallViewModel", "apiResponse: $apiResponse")
                Log.d("NFCDEBUG","3- Requete d'appel en cours reçu")
                try {
                    // parse response
                    val root = Json.decodeFromString<CallApiResponse>(apiResponse)
                    // Stores the server's night-mode flag as a side effect before any room lookup.
                    // The theme is therefore updated even when no call matches and onError
                    // follows.
                    ThemePreferences.setAutoDarkModeIsDark(root.nightMode)

                    val calls = root.calls.map { mapCallApiItemToCall(it) }
                    // Takes the first call whose room number matches, in reply order. For example,
                    // calls for rooms "12", "14" and "12" with roomNumber "12" yield the first one
                    // only.
                    val target = calls.firstOrNull {
                        it.roomNumber == roomNumber
                    }
                    if(target != null) {
                        onSuccess(target)
                    } else {
                        onError("Cannot find call")
                    }
                } catch (e: Exception) {
                    // The exception's text is embedded in the message, so the caller sees the
                    // underlying parse or mapping failure.
                    onError("Exception finding a call : $e")
                }
            },
            onError = { error ->
                onError("error fetching call from api: $error")
            }
        )
    }

    /**
     * Looks for an ongoing call that involves a given resident. It uses the same current-calls
     * request as the room lookup but matches on entity ids, and posts every outcome to the main
     * looper.
     */
    fun getCallIfExistByResidentId(id: String, onSuccess: (Call) -> Unit, onError: (String) -> Unit) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.appelEnCours(user.deviceId, user.code,
            onSuccess = { apiResponse ->
                Log.e("CallViewModel", "apiResponse: $apiResponse")
                try {
                    // parse response
                    val root = Json.decodeFromString<CallApiResponse>(apiResponse)
                    // Each API item is converted to the Call model first, so the filter below
                    // works on mapped entity lists rather than raw JSON.
                    val calls = root.calls.map { mapCallApiItemToCall(it) }

                    // filter call if contain resident
                    val target = calls.firstOrNull { call ->
                        call.entityList.any { entity ->
                            entity.id == id
                        }
                    }
                    // A call matches if any of its entities has the resident's id. If the resident
                    // appears in two calls, the earlier one in the reply is returned and the other
                    // is ignored.
                    if (target != null) {
                            Handler(Looper.getMainLooper()).post { onSuccess(target) }
                    }
                    else{
                        Handler(Looper.getMainLooper()).post { onError("No call found") }
                    }

                } catch (e: Exception) {
                    Log.e("CallViewModel", "Error parsing response: $e")
                    Handler(Looper.getMainLooper()).post { onError("Parsing error") }
                }
            },
            onError = { error ->
                Log.e("CallViewModel", "error getting call if exist: $error")
                Handler(Looper.getMainLooper()).post{onError(error)}
            }
        )
    }

    /**
     * Sends a base64 WAV recording with the room number to the technical transcription endpoint.
     * The reply string is passed on unparsed, and both outcomes are posted to the main looper.
     */
    fun transcribeWavForTech(
        roomNumber: String,
        wavBase64: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postWaveForTech(
            uuid = user.deviceId,
            audioFileBase64 = wavBase64,
            number = roomNumber,
            onSuccess = { apiResponse ->
                Handler(Looper.getMainLooper()).post  { onSuccess(apiResponse) }
            },
            onError = { error ->
                Handler(Looper.getMainLooper()).post  { onError(error) }
            }
        )
    }

    /**
     * Does the same as the technical variant but uses the care endpoint. The raw transcription
     * string is handed back on the main thread.
     */
    fun transcribeWavForCare(
        roomNumber: String,
        wavBase64: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postWaveForCare(
            uuid = user.deviceId,
            audioFileBase64 = wavBase64,
            number = roomNumber,
            onSuccess = { apiResponse ->
                // reserve UI work
                Handler(Looper.getMainLooper()).post  { onSuccess(apiResponse) }
            },
            onError = { error ->
                // reserve UI work
                Handler(Looper.getMainLooper()).post  { onError(error) }
            }
        )
    }
    /**
     * Shortcut for transcribeWav with fromSearch = false
     *
     * */
    fun transcribeWav(wavBase64: String, onSuccess: (String) -> Unit, onError: (String) -> Unit) {
        // Passes false explicitly, so callers that have no search context can use a three-argument
        // call.
        transcribeWav(false, wavBase64, onSuccess, onError)
    }
    /**
     * General transcription without a room number. The fromSearch flag is forwarded unchanged to
     * the client, and the raw reply is posted to the main looper.
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun transcribeWav(
        fromSearch: Boolean = false,
        wavBase64: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postWaveForTanscription(
            uuid = user.deviceId,
            audioFileBase64 = wavBase64,
            fromSearch = fromSearch,
            onSuccess = { apiResponse ->
                // reserve UI work
                Handler(Looper.getMainLooper()).post  { onSuccess(apiResponse) }
            },
            onError = { error ->
                // reserve UI work
                Handler(Looper.getMainLooper()).post  { onError(error) }
            }
        )
    }

    /**
     * Uploads an action photo and decodes the reply into PhotoApiResponse. Unlike the
     * transcription calls, these callbacks are not posted to the main looper.
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun postActagePhoto(
        photoFile: File,
        onSuccess: (PhotoApiResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postPhotoActage(
            uuid = user.deviceId,
            file = photoFile,
            onSuccess = { response ->
                Log.d("HealthCallDEV", "Photo response : $response")

                val photoResponse = try {
                    // A body that does not match PhotoApiResponse is reported as "Parsing error :
                    // " followed by the exception message. The labelled return then skips
                    // onSuccess.
                    Json.decodeFromString<PhotoApiResponse>(response)
                } catch (e: Exception) {
                    onError("Parsing error : ${e.message}")
                    return@postPhotoActage
                }
                onSuccess(photoResponse)
            },
            onError = { error ->
                Log.e("HealthCallDEV", "Error posting photo : $error")
                onError(error)
            }
        )
    }

    /**
     * Has the same decode-and-report flow as postActagePhoto, but sends the file to the care photo
     * endpoint.
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun postCarePhoto(
        photoFile: File,
        onSuccess: (PhotoApiResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postCarePhoto(
            uuid = user.deviceId,
            file = photoFile,
            onSuccess = { response ->
                Log.d("HealthCallDEV", "Photo response : $response")

                val photoResponse = try {
                    Json.decodeFromString<PhotoApiResponse>(response)
                } catch (e: Exception) {
                    onError("Parsing error : ${e.message}")
                    return@postCarePhoto
                }
                onSuccess(photoResponse)
            },
            onError = { error ->
                Log.e("HealthCallDEV", "Error posting photo : $error")
                onError(error)
            }
        )
    }

    /**
     * Has the same decode-and-report flow again, aimed at the technical photo endpoint.
     */
    @OptIn(ExperimentalSerializationApi::class)
    fun postTechPhoto(
        photoFile: File,
        onSuccess: (PhotoApiResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postTechPhoto(
            uuid = user.deviceId,
            file = photoFile,
            onSuccess = { response ->
                Log.d("HealthCallDEV", "Photo response : $response")

                val photoResponse = try {
                    Json.decodeFromString<PhotoApiResponse>(response)
                } catch (e: Exception) {
                    onError("Parsing error : ${e.message}")
                    return@postTechPhoto
                }
                onSuccess(photoResponse)
            },
            onError = { error ->
                Log.e("HealthCallDEV", "Error posting photo : $error")
                onError(error)
            }
        )
    }

    /**
     * Submits a technical action with its comment, audio and photo strings, plus the logged-in
     * user's code. The server reply is passed through as a raw string, with no parsing.
     */
    fun postTech(
        id: String,
        comment: String,
        audio: String,
        photo: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postTech(
            uuid = user.deviceId,
            id = id,
            code = user.code,
            comment = comment,
            audio = audio,
            photo = photo,
            onSuccess = { response ->
                Log.d("HealthCallDEV", "Post tech response : $response")
                onSuccess(response)
            },
            onError = { error ->
                Log.e("HealthCallDEV", "Error posting tech : $error")
                onError(error)
            }
        )
    }

    /**
     * Records a planned care action through the client's selected-care request. The isPast flag
     * and the planning id are forwarded untouched, and the response is returned unparsed.
     */
    fun postPlannedCare(
        id: String,
        idCaresPlanning: String,
        comment: String,
        audio: String,
        photo: String,
        isPast: Boolean,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.postSelectedCare(
            uuid = user.deviceId,
            id = id,
            idCaresPlanning = idCaresPlanning,
            code = user.code,
            comment = comment,
            audio = audio,
            photo = photo,
            isPast = isPast,
            onSuccess = { response ->
                Log.d("HealthCallDEV", "Post planned care response : $response")
                onSuccess(response)
            },
            onError = { error ->
                Log.e("HealthCallDEV", "Error posting planned care : $error")
                onError(error)
            }
        )
    }

    /**
     * Send the list of calls that were read
     */
    fun postCallsReadingAcknowledgment(
        calls: List<Call>
    ) {
        // With no logged-in user this returns silently. There is no callback, so the caller gets
        // no signal that nothing was sent.
        val user = UserManager.getUser() ?: return

        // The calls are serialized back into the API's JSON shape. The outcome is only logged, so
        // callers cannot react to a failed acknowledgment.
        GroovitApiClient.postLectureEncours(
            smartphoneUUID = user.deviceId,
            clientNumber = user.clientNumber,
            code = user.code,
            appelEnCoursJson = calls.toApiResponseJson(),
            { Log.i("HealthCallDEV", "Lecture en cours envoyée avec succès") },
            {
                Log.e("HealthCallDEV", "Erreur lors de l'envoi de lecture en cours : $it")
            }
        )
    }

    /**
     * Send battery and charging status to the server.
     * Uses BatteryStatusManager for current values.
     */
    fun postBatteryStatus(
        onSuccess: ((String) -> Unit)? = null,
        onError: ((String) -> Unit)? = null
    ) {
        // Reads the device UUID and client id from shared preferences instead of UserManager, so
        // it can report battery even without a logged-in user. If either key is missing it returns
        // without invoking either callback.
        val deviceUuid = SharedPreferenceHelper.getString("deviceUuid") ?: return
        val clientId = SharedPreferenceHelper.getString("clientId") ?: return

        // Récupérer les valeurs actuelles depuis BatteryStatusManager
        val batteryPercent = BatteryStatusManager.batteryPercent
        // Both battery values are read once, when this method runs, so the request carries that
        // snapshot even if the status changes before it is sent.
        val isCharging = BatteryStatusManager.isCharging

        GroovitApiClient.postBatteryStatus(
            uuid = deviceUuid,
            battery = batteryPercent,
            isCharging = isCharging,
            clientNumber = clientId,
            onSuccess = { response ->
                Log.d("HealthCallDEV", "Battery status sent successfully")
                onSuccess?.invoke(response)
            },
            onError = { error ->
                Log.e("HealthCallDEV", "Error sending battery status: $error")
                onError?.invoke(error)
            }
        )
    }

    /**
     * Asks the server whether someone is present in a room and reduces the reply to a single
     * Boolean. Callbacks are called directly.
     */
    fun getPresence(roomNumber: String, onSuccess: (Boolean) -> Unit, onError: (String) -> Unit) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.getPresence(
            smartphoneUUID = user.deviceId,
            clientNumber = user.clientNumber,
            roomNumber = roomNumber,
            onSuccess = { response ->
                try {
                    // Decodes the reply as a string-to-Boolean map. A value that is not a Boolean
                    // makes decoding throw, and that reaches onError.
                    val json = GroovitApiClient.json.decodeFromString<Map<String, Boolean>>(response)
                    // Only an explicit true counts. For example, {"presence":true} gives true,
                    // while {"presence":false} and {} both give false.
                    onSuccess(json["presence"] == true)
                } catch (e: Exception) {
                    onError("Parsing error : ${e.message}")
                }
            },
            onError = { error -> onError(error) }
        )
    }

    /**
     * Fetches the entities linked to a room, converts the API items with toEntityList, and returns
     * them directly through the callbacks.
     */
    fun getEntityByRoomNumber(roomNumber: String, onSuccess: (List<Entity>) -> Unit, onError: (String) -> Unit) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        GroovitApiClient.getEntityByRoomNumber(
            smartphoneUUID = user.deviceId,
            clientNumber = user.clientNumber,
            roomNumber = roomNumber,
            onSuccess = { response ->
                try {
                    // Every entity's roomNumber is overwritten with the requested room. onEach
                    // returns the same list, so the caller receives entities already tagged with
                    // that room.
                    val data = Json.decodeFromString<List<EntityCallApi>>(response).toEntityList().onEach {
                        it.roomNumber = roomNumber
                    }
                    onSuccess(data)
                } catch (e: Exception) {
                    onError("Parsing error : ${e.message}")
                }
            },
            onError = { error -> onError(error) }
        )
    }

    /**
     * Returns the phone options for a room as (type, extension) pairs, optionally narrowed to one
     * resident.
     */
    fun getPhoneCallOptions(
        roomNumber: String,
        residentId: String? = null,
        onSuccess: (List<Pair<String, String>>) -> Unit,
        onError: (String) -> Unit
    ) {
        val user = UserManager.getUser()
        if (user == null) {
            onError("User not found")
            return
        }

        // A null residentId is sent as an empty string, so the request always carries the field.
        GroovitApiClient.postPhoneCall(
            smartphoneUUID = user.deviceId,
            clientNumber = user.clientNumber,
            residentId = residentId ?: "",
            room = roomNumber,
            onSuccess = { response ->
                try {
                    // La réponse est une liste de maps avec "type" et "extension"
                    val json = Json.decodeFromString<List<Map<String, String>>>(response)
                    // Drops any entry that lacks either key. For example,
                    // [{"type":"a","extension":"101"},{"type":"b"}] becomes [("a","101")].
                    val result = json.mapNotNull {
                        val type = it["type"]
                        val ext = it["extension"]
                        if (type != null && ext != null) type to ext else null
                    }
                    onSuccess(result)
                } catch (e: Exception) {
                    onError("Parsing error : ${e.message}")
                }
            },
            onError = { error -> onError(error) }
        )
    }


    /**
     * Logs the user out. With no current user it returns at once, and onLoggedOut is not called.
     */
    fun logout(onLoggedOut: (User) -> Unit) {
        val user = UserManager.getUser()
        if (user == null) {
            return
        }

        // Envoyer une dernière fois le status de la batterie avant de se délogger
        GroovitApiClient.postBatteryStatus(
            uuid = user.deviceId,
            battery = BatteryStatusManager.batteryPercent,
            isCharging = BatteryStatusManager.isCharging,
            clientNumber = user.clientNumber,
            onSuccess = { Log.d("HealthCallDEV", "Battery status sent successfully") },
            onError = { error -> Log.e("HealthCallDEV", "Error sending battery status: $error") }
        )

        // The logout request is issued right after the battery request, without waiting for its
        // callback. Device id and code are read here, before either callback can clear the user.
        // Both branches clear the local user and pass the user captured at the start to
        // onLoggedOut, so a failed server call still ends the session on the device.
        GroovitApiClient.postDelogger(
            uuid = UserManager.getUser()!!.deviceId,
            code = UserManager.getUser()!!.code,
            onSuccess = {
                UserManager.clearUser()
                Log.d("HealthCallDEV", "Logout successful")
                onLoggedOut(user)
            },
            onError = { error ->
                // Même en cas d'erreur, on déconnecte l'utilisateur localement
                UserManager.clearUser()
                Log.e("HealthCallDEV", "Logout error: $error")
                onLoggedOut(user)
            }
        )
    }

}
