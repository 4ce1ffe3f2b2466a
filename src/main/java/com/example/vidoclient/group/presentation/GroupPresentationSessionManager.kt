/*
 * Tracks the one group presentation that teacher commands announce, pausing group voice and
 * optionally receiving its audio. onTeacherCommand parses a raw command, handles stop, then
 * filters by group session, host and endpoint before replacing the state. Every change to the
 * fields and to the StateFlow happens under the lock, and clearLocked is the single reset path
 * used by stop, syncWithGroup and each new presentation.
 */
package com.example.vidoclient.group.presentation

import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.voice.GroupVoiceSessionManager

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object GroupPresentationSessionManager {
    data class UiState(
        val presentationId: String = "",
        val presentingGroupId: Int = 0,
        val audience: String = "",
        val pausedGroupVoice: Boolean = false,
        val receivingAudio: Boolean = false,
        val message: String = ""
    ) { val active: Boolean get() = presentationId.isNotEmpty() }

    private val lock = Any()
    private val mutableState = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = mutableState
    private var listener: GroupPresentationAudioReceiver? = null
    private var sessionId = ""
    private var currentEndpoint = ""

    fun onTeacherCommand(raw: String, host: String): Boolean {
        val event = GroupPresentationProtocol.parse(raw)
        // A command that does not parse leaves the state untouched, and its return value comes
        // from accepts alone.
        if (event == null) return GroupPresentationProtocol.accepts(raw)

        synchronized(lock) {
            if (event.action == "stop") {
                // A stop for a different presentation id changes nothing but is still reported as
                // handled.
                if (mutableState.value.presentationId == event.presentationId) clearLocked()
                return true
            }

            val session = GroupSessionStore.state.value
            // A command for another session is consumed but ignored; with no stored session, any
            // session id passes.
            if (session != null && session.sessionId != event.sessionId) return true
            if (host.isBlank()) return true

            // Identifies the audio endpoint so a repeated command for the same stream is ignored
            val endpoint = "${event.presentationId}|${event.port}|${event.token}|$host"
            if (mutableState.value.presentationId == event.presentationId && currentEndpoint == endpoint) {
                return true
            }

            // Clearing first stops any previous receiver and resets the voice pause before the new
            // event's pause flag is applied.
            clearLocked()
            sessionId = event.sessionId
            currentEndpoint = endpoint
            GroupVoiceSessionManager.setPresentationPaused(event.pauseGroupVoice)
            mutableState.value = UiState(
                presentationId = event.presentationId,
                presentingGroupId = event.groupId,
                audience = event.audience,
                pausedGroupVoice = event.pauseGroupVoice,
                receivingAudio = event.receiveAudio,
                message = if (event.pauseGroupVoice) "Đang nghe nhóm trình bày" else "Nhóm đang trình bày"
            )

            if (event.receiveAudio) {
                // The id is captured so a late callback from a replaced receiver cannot overwrite
                // a newer presentation's message.
                val presentationId = event.presentationId
                val next = GroupPresentationAudioReceiver(host, event) { message ->
                    synchronized(lock) {
                        if (mutableState.value.presentationId == presentationId) {
                            mutableState.value = mutableState.value.copy(
                                message = message.ifBlank { "Đang nghe âm thanh trình bày" }
                            )
                        }
                    }
                }
                next.start()
                // The listener is kept only when audio is received; otherwise it stays null from
                // clearLocked.
                listener = next
            }
            return true
        }
    }

    fun syncWithGroup() {
        synchronized(lock) {
            val current = mutableState.value
            val session = GroupSessionStore.state.value
            // The sessionId recorded at start is compared with the store, and a null store session
            // keeps the presentation running.
            if (current.active && session != null && session.sessionId != sessionId) {
                clearLocked()
            }
        }
    }

    fun stop() { synchronized(lock) { clearLocked() } }

    /**
     * Callers must already hold the lock, because this method resets shared fields and the voice
     * pause together.
     */
    private fun clearLocked() {
        listener?.stop()
        listener = null
        sessionId = ""
        currentEndpoint = ""
        GroupVoiceSessionManager.setPresentationPaused(false)
        mutableState.value = UiState()
    }
}
