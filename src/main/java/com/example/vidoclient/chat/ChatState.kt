/*
 * Holds the chat dialog's visibility, draft input, message log and blocked flag as Compose state,
 * so a composable that reads these properties recomposes when they change. The log starts as
 * placeholder text, which the first appended line replaces.
 */
package com.example.vidoclient.chat

import androidx.compose.runtime.mutableStateOf

class ChatState {
    private val showDialogState = mutableStateOf(false)
    private val inputState = mutableStateOf("")
    private val logState = mutableStateOf("Chưa có tin nhắn")
    private val blockedState = mutableStateOf(false)

    var showDialog: Boolean
        get() = showDialogState.value
        set(value) {
            showDialogState.value = value
        }

    var input: String
        get() = inputState.value
        set(value) {
            inputState.value = value
        }

    var log: String
        get() = logState.value
        set(value) {
            logState.value = value
        }

    var blocked: Boolean
        get() = blockedState.value
        set(value) {
            blockedState.value = value
        }

    fun open() {
        showDialog = true
    }

    fun close() {
        showDialog = false
    }

    fun appendStudent(message: String) {
        appendLine("Tôi: $message")
    }

    fun appendTeacher(message: String) {
        appendLine("Giáo viên: $message")
    }

    /**
     * Returns the status text for the new state so callers can display it. Setting the same value
     * again still returns that text.
     */
    fun setBlockedState(value: Boolean): String {
        blocked = value
        return if (blocked) "Giáo viên đã chặn chat" else "Giáo viên đã mở chat"
    }

    private fun appendLine(line: String) {
        // Because this compares against the placeholder, a log whose content equals that text is
        // also replaced rather than extended.
        log = if (log == "Chưa có tin nhắn") line else "$log\n$line"
    }
}
