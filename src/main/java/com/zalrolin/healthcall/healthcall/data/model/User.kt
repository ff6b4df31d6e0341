/*
 * Describes a user record that kotlinx.serialization turns to and from JSON, with nested types for
 * mobile display settings, notification switches and task permissions. Properties with default
 * values may be absent from the input. Properties without one are required, and decoding fails if
 * any is missing.
 */
package com.zalrolin.healthcall.healthcall.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The keys "_id", "disconnect_time" and "login_date" map to differently named properties. Only
 * deviceId can be reassigned after decoding, while locale falls back to "fr-FR".
 */
@Serializable
data class User(
    @SerialName("_id")
    val uuid: String,
    var deviceId: String = "",
    val status: String,
    val sexe: String,
    val code: String,
    val email: String,
    val nom: String,
    val role: String,
    val tts: String,
    @SerialName("disconnect_time")
    val disconnectTime: Int,
    val duree: Int,
    val photo: String,
    val clientNumber: String,
    val gsm: String,
    val numreg: String,
    val phoneCountry: String,
    val mobile: Mobile,
    @SerialName("login_date")
    val loginDate: String,
    val notifications: Notifications,
    val careTaskActions: TaskActions = TaskActions(),
    val techTaskActions: TaskActions = TaskActions(),
    val noService: Boolean = false,
    val locale: String = "fr-FR",
    val smartphoneName: String
) {
    /**
     * The JSON keys "text" and "size" fill locale and fontSize, and fontSize stays mutable.
     */
    @Serializable
    data class Mobile(
        @SerialName("text")
        val locale: String,
        @SerialName("size")
        var fontSize: Float
    )

    /**
     * Each property name is its own JSON key, and none has a default, so every flag must be
     * present.
     */
    @Serializable
    data class Notifications(
        val call_lv_1: Boolean,
        val call_lv_2: Boolean,
        val call_lv_3: Boolean,
        val login: Boolean,
        val login_collab: Boolean,
        val logout: Boolean,
        val logout_collab: Boolean,
        val treatment: Boolean,
        val treatment_collab: Boolean,
        val closure: Boolean,
        val closure_collab: Boolean,
        val presence: Boolean,
        val reinforcement: Boolean,
        val door: Boolean,
        val door_sensitive: Boolean
    )

    /**
     * Every flag defaults to true, so an absent object or key allows that action.
     */
    @Serializable
    data class TaskActions(
        val see: Boolean = true,
        val create: Boolean = true,
        val modify: Boolean = true,
        val close: Boolean = true,
        val delete: Boolean = true
    )
}
