package com.zalrolin.healthcall.healthcall.ui.views.profileEdit

import android.content.Context
import android.net.Uri
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.PhotoApiResponse
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.utils.extensions.toFile
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Construction throws IllegalStateException when UserManager.user is null, so this view model may
 * only be created once a user is loaded. Edits stay in _user until saveProfile sends them.
 */
class ProfileEditViewModel : ViewModel() {

    // Initialize user from UserManager, handle potential null case
    private val _user = MutableStateFlow(
        UserManager.user ?: throw IllegalStateException("User should never be null if we access to the Profile Edit View!")
    )
    val user: StateFlow<User> = _user.asStateFlow()

    private val _isPasswordVisible = MutableStateFlow(false)
    val isPasswordVisible: StateFlow<Boolean> = _isPasswordVisible.asStateFlow()

    private val _newProfilePicture = MutableStateFlow<File?>(null)
    val newProfilePicture: StateFlow<File?> = _newProfilePicture.asStateFlow()

    // Update individual fields
    fun updateName(name: String) {
        _user.value = _user.value.copy(nom = name)
    }

    fun updateEmail(email: String) {
        _user.value = _user.value.copy(email = email)
    }

    fun updatePersonalCode(code: String) {
        _user.value = _user.value.copy(code = code)
    }

    fun togglePasswordVisibility() {
        _isPasswordVisible.value = !_isPasswordVisible.value
    }

    fun updateGender(gender: String) {
        _user.value = _user.value.copy(sexe = gender)
    }

    fun updateLanguage(language: String) {
        // A new Mobile is built with the current fontSize kept, so changing the language does not
        // reset the font size. updateFontSize keeps the locale the same way.
        _user.value = _user.value.copy(
            mobile = User.Mobile(
                locale = language,
                fontSize = _user.value.mobile.fontSize
            )
        )
    }

    fun updateFontSize(fontSize: Float) {
        _user.value = _user.value.copy(
            mobile = User.Mobile(
                locale = _user.value.mobile.locale,
                fontSize = fontSize
            )
        )
    }

    // Update profile image
    fun updateProfileImage(uri: Uri, context: Context) {
        Log.i("ProfileEditViewModel", "Updating profile image : $uri")
        // The file is kept for the upload in saveProfile, while the photo field gets the local URI
        // so the UI shows the picture before it is sent.
        _newProfilePicture.value = uri.toFile(context)
        // Optimistically update the UI
        _user.value = _user.value.copy(
            photo = uri.toString()
        )
    }

    // Update profile image from a local file
    fun updateProfileImageFromFile(file: File) {
        Log.i("ProfileEditViewModel", "Updating profile image from file : $file")
        _newProfilePicture.value = file
        _user.value = _user.value.copy(
            photo = Uri.fromFile(file).toString()
        )
    }

    // Send edit profile info to the server
    private fun sendProfileInfo(user: User, onResponse: (String?) -> Unit) {
        // Both outcomes become a fixed message rather than an error, so the caller can tell them
        // apart only by text. fontSize is sent as text, e.g. 1.5f becomes "1.5". Once the server
        // has it, the user is saved locally, where the profile screen reads it back.
        GroovitApiClient.postEditCollab(
            uuid = user.deviceId,
            sexe = user.sexe,
            nom = user.nom,
            email = user.email,
            code = user.code,
            text = user.mobile.locale,
            size = user.mobile.fontSize.toString(),
            onSuccess = { success ->
                Log.d("ProfileEditViewEditInfo", success)
                UserManager.saveUser(user)
                onResponse("Profile updated successfully")
            },
            onError = { error ->
                Log.e("ProfileEditViewEditInfo", error)
                onResponse("Error updating profile info")
            }
        )
    }

    // Save profile (update both profile info and photo)
    fun saveProfile(onResponse: (String?) -> Unit) {
        Log.i("ProfileEditViewModel", "Saving profile")
        viewModelScope.launch {
            // Send the latest profile information to the server
            sendProfileInfo(_user.value) { message ->
                Log.i("ProfileEditViewModel", "Profile info sent")
                // This runs inside the profile-info callback, so the photo upload starts only
                // after that request reports back, whether it succeeded or failed. Every path
                // calls onResponse exactly once.
                if (_newProfilePicture.value != null) {
                    Log.i("ProfileEditViewUploadPhoto", "New profile picture selected")
                    Log.i("ProfileEditViewUploadPhoto", "Will upload a new photo")
                    Log.i("ProfileEditViewUploadPhoto", "User : ${_user.value.deviceId}")
                    // On a successful upload, the stored user (holding the edits only if the server
                    // took them) is saved again with the server's photo value.
                    GroovitApiClient.editPhoto(
                        uuid = _user.value.deviceId,
                        file = _newProfilePicture.value!!,
                        nom = _user.value.nom,
                        onSuccess = { jsonResponse ->
                            Log.d("ProfileEditViewUploadPhoto", jsonResponse)
                            val response =
                                Json.decodeFromString<PhotoApiResponse>(jsonResponse.toString())
                            UserManager.saveUser((UserManager.user ?: _user.value).copy(photo = response.photo))
                            Log.d("ProfileEditViewUploadPhoto", "Photo uploaded successfully")
                            onResponse("$message and Photo updated successfully")
                        },
                        onError = { error ->
                            Log.e("ProfileEditViewUploadPhoto", error)
                            onResponse("$message and photo upload failed")
                        }
                    )
                }else {
                    Log.i("ProfileEditViewUploadPhoto", "No new profile picture selected")
                    onResponse(message)
                }
            }
        }
    }
}
