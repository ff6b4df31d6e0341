/*
 * Immutable profile snapshot; every field defaults to empty or false, so a no-argument constructor
 * yields a blank state.
 */
package com.zalrolin.healthcall.healthcall.data.model

data class ProfileState(
    val name: String = "",
    val email: String = "",
    val profileImageUri: String = "",
    val personalCode: String = "",
    val role: String = "",
    val isPasswordVisible: Boolean = false,
    val selectedGender: String = "",
    val selectedLanguage: String = "",
    val selectedFontSize: String = ""
)
