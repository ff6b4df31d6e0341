package com.zalrolin.healthcall.healthcall.ui.views.profile

import android.util.Log
import androidx.lifecycle.ViewModel
import com.zalrolin.healthcall.healthcall.data.managers.UserManager
import com.zalrolin.healthcall.healthcall.data.model.User
import com.zalrolin.healthcall.healthcall.services.GroovitApiClient
import com.zalrolin.healthcall.healthcall.ui.theme.ThemePreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

class ProfileViewModel : ViewModel() {
    /**
     * Both flows are the ThemePreferences instances themselves, so toggles made here reach every
     * other collector.
     */
    val darkMode: StateFlow<Boolean> = ThemePreferences.manualDarkMode
    val automaticDarkMode: StateFlow<Boolean> = ThemePreferences.autoDarkMode

    /**
     * Starts false, so editing stays denied until the server answers; after an error it stays
     * false.
     */
    private val _hasModificationRight = MutableStateFlow(false)
    val hasModificationRight: StateFlow<Boolean> = _hasModificationRight

    private val _user: MutableStateFlow<User>
    val user: StateFlow<User>

    /**
     * Initialise l'état utilisateur avec l'objet `UserManager.user`.
     *
     * Lance une exception si l'utilisateur est nul pour éviter l'accès à une vue
     * de profil sans session valide.
     */
    init {
        val initialUser = UserManager.user ?: throw IllegalStateException("User should never be null if we access to the Profile Edit View!")
        _user = MutableStateFlow(initialUser)
        user = _user
        // Runs after _user is set; the right arrives asynchronously and updates
        // hasModificationRight later.
        getRights()
    }

    /**
     * Active ou désactive le mode sombre automatique.
     */
    fun toggleAutomaticDarkMode(enabled: Boolean) {
        ThemePreferences.setAutoDarkMode(enabled)
    }

    /**
     * Active ou désactive le mode sombre.
     *
     * @param enabled `true` pour activer le mode sombre, `false` pour le désactiver.
     */
    fun toggleDarkMode(enabled: Boolean) {
        ThemePreferences.setManualDarkMode(enabled)
    }

    /**
     * Rafraîchit l'objet utilisateur local depuis le gestionnaire central.
     */
    fun refreshUser() {
        // Throws NullPointerException if UserManager.user has been cleared since init.
        _user.value = UserManager.user!!
    }

    private fun getRights() {
        val user = UserManager.user
        if (user != null) {
            // No request is made without a user. JSONObject and getBoolean throw JSONException if
            // the body is not JSON or "modification" is missing or not boolean.
            GroovitApiClient.getCollaborateurRight(
                user.deviceId,
                onSuccess = { jsonString ->
                    Log.d("ProfileViewModel", "Received JSON: $jsonString")
                    val jsonObject = JSONObject(jsonString)
                    val hasModificationRight = jsonObject.getBoolean("modification")
                    _hasModificationRight.value = hasModificationRight
                    Log.d("ProfileViewModel", "Modification right: $hasModificationRight")
                },
                onError = { e -> Log.e("CallViewModel", "Error checking connection: $e") }
            )
        }
    }

    /**
     * Envoie les informations d'un collaborateur vers le serveur Groovit.
     *
     * @param onResponse Callback de résultat retournant un message utilisateur.
     */
    fun sendProfileInfo(onResponse: (String) -> Unit) {
        // Refreshed first so the post sends the current UserManager.user, not the copy taken at
        // init.
        refreshUser()
        // The font size is sent as text through toString().
        GroovitApiClient.postEditCollab(
            _user.value.deviceId,
            _user.value.sexe,
            _user.value.nom,
            _user.value.email,
            _user.value.code,
            _user.value.mobile.locale,
            _user.value.mobile.fontSize.toString(),
            onSuccess = { response ->
                Log.d("ProfileEditViewEditInfo", response)
                onResponse("Profile updated successfully")
            },
            onError = { e ->
                Log.e("ProfileEditViewEditInfo", e)
                onResponse("Error updating profile info")
            }
        )
    }
}
