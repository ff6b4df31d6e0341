/*
 * Holds the state for a logout behind a PIN: repeated taps on a UUID open a PIN dialog, typed text
 * is stored, and validation either runs the supplied logout callback or just dismisses. Every path
 * that closes the dialog also clears the stored input.
 */
package com.zalrolin.healthcall.healthcall.ui.views.nfc

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NfcViewModel : ViewModel() {
    private val _showPinDialog = MutableStateFlow(false)
    val showPinDialog: StateFlow<Boolean> = _showPinDialog

    private val _pinInput = MutableStateFlow("")
    val pinInput: StateFlow<String> = _pinInput

    private val _clickCount = MutableStateFlow(0)
    val clickCount: StateFlow<Int> = _clickCount

    val correctPin = "002024"

    /**
     * Every fifth call opens the dialog and resets the counter to 0, so taps one to four only
     * count up; nothing else resets the count.
     */
    fun onUuidClick() {
        _clickCount.value += 1
        if (_clickCount.value >= 5) {
            _showPinDialog.value = true
            _clickCount.value = 0
        }
    }

    fun onPinChange(newPin: String) {
        _pinInput.value = newPin
    }

    /**
     * Both branches hide the dialog and clear the input, and only an exact match calls onLogout,
     * which runs before that reset.
     */
    fun validatePinAndLogout(onLogout: () -> Unit) {
        if (_pinInput.value == correctPin) {
            onLogout()
            _showPinDialog.value = false
            _pinInput.value = ""
        } else {
            _showPinDialog.value = false
            _pinInput.value = ""
        }
    }

    fun closePinDialog() {
        _showPinDialog.value = false
        _pinInput.value = ""
    }
}
