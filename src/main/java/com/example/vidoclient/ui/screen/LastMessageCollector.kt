/*
 * Copies each non-blank emitted string into the last-message state. Blank or whitespace-only
 * emissions leave the previously shown message in place.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.flow.FlowCollector

class LastMessageCollector(
    private val lastMessage: MutableState<String>
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        if (value.isNotBlank()) {
            lastMessage.value = value
        }
    }
}
