/*
 * Compose-observable first-in, first-out queue of snackbar messages: showMessage appends and
 * removeMessage drops the oldest.
 */
package com.teldabex.teacher.viewmodel

import androidx.compose.runtime.mutableStateOf

class SnackbarState {
    private val _messages = mutableStateOf<List<String>>(emptyList())
    val messages: List<String> get() = _messages.value

    fun showMessage(message: String) {
        // Assigning a new list instead of mutating one is what notifies Compose readers.
        _messages.value = _messages.value + message
    }

    fun removeMessage() {
        if (_messages.value.isNotEmpty()) {
            _messages.value = _messages.value.drop(1)
        }
    }
}
