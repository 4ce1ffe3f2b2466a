/*
 * A process-wide singleton that keeps at most one SampleNativeViewerReceiver and exposes its
 * progress as a StateFlow of SampleNativeViewerUiState. noteStart validates, normalizes and
 * records the current command. start then resolves the host and creates a receiver whose callbacks
 * report back through publish. Every change happens under lock, and each reset bumps generation,
 * so callbacks from a replaced receiver are dropped. closeViewer drops the receiver but keeps the
 * command, while stop forgets both.
 */
package com.example.vidoclient.broadcast.samplestudent.viewer

import com.example.vidoclient.broadcast.samplestudent.SampleNativeProtocol
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object SampleNativeViewerSessionManager {
    private val lock = Any()
    private val mutableState = MutableStateFlow(SampleNativeViewerUiState())
    val state: StateFlow<SampleNativeViewerUiState> = mutableState
    private var receiver: SampleNativeViewerReceiver? = null
    private var currentHost: String? = null
    private var currentCommand: String? = null
    /**
     * Receivers capture this value when they are created and may publish only while it still
     * matches.
     */
    private var generation = 0L

    /**
     * Returns false for a command that does not parse; repeating the current command is a no-op
     * returning true, otherwise any receiver is stopped and the state goes back to idle.
     */
    fun noteStart(rawCommand: String): Boolean {
        val normalized = SampleNativeProtocol.normalize(rawCommand)
        SampleNativeProtocol.parseViewStart(normalized) ?: return false
        synchronized(lock) {
            if (currentCommand == normalized) return true
            generation += 1
            receiver?.stop()
            receiver = null
            currentHost = null
            currentCommand = normalized
            mutableState.value = SampleNativeViewerUiState()
            return true
        }
    }

    fun start(teacherHost: String, rawCommand: String): Boolean {
        val normalized = SampleNativeProtocol.normalize(rawCommand)
        val viewStart = SampleNativeProtocol.parseViewStart(normalized)
        // A host inside the command wins over teacherHost, which is only trimmed.
        val effectiveHost = viewStart?.host ?: teacherHost.trim()
        if (viewStart == null || effectiveHost.isBlank()) {
            synchronized(lock) {
                mutableState.value = SampleNativeViewerUiState(
                    SampleNativeViewerPhase.ERROR,
                    message = "Lệnh học viên mẫu không hợp lệ hoặc thiếu IP giáo viên"
                )
            }
            return false
        }

        if (!noteStart(normalized)) return false
        synchronized(lock) {
            // Another thread may have recorded a different command between the two locked blocks.
            if (currentCommand != normalized) return false
            // Repeated calls for the same host leave a live receiver connected.
            if (currentHost == effectiveHost && receiver?.isRunning == true) return true
            val id = ++generation
            receiver?.stop()
            receiver = null
            currentHost = effectiveHost
            mutableState.value = SampleNativeViewerUiState(
                SampleNativeViewerPhase.CONNECTING,
                message = "Đang kết nối tới Teacher Relay..."
            )
            // The callbacks publish, in order, CONNECTING with the given text, PLAYING on the
            // current state with the message cleared, PLAYING with a new bitmap, and ERROR with
            // the given message.
            val started = SampleNativeViewerReceiver(
                effectiveHost,
                viewStart.port,
                viewStart.token,
                { publish(id) { _ -> SampleNativeViewerUiState(SampleNativeViewerPhase.CONNECTING, message = it) } },
                { publish(id) { state -> state.copy(phase = SampleNativeViewerPhase.PLAYING, message = "") } },
                { bitmap -> publish(id) { _ -> SampleNativeViewerUiState(SampleNativeViewerPhase.PLAYING, bitmap = bitmap) } },
                { message -> publish(id) { _ -> SampleNativeViewerUiState(SampleNativeViewerPhase.ERROR, message = message) } }
            )
            // publish takes the same lock, so callbacks from other threads wait until this block
            // ends.
            receiver = started
            started.start()
            return true
        }
    }

    /**
     * currentCommand is kept, so noteStart with the same command stays a no-op and a later start
     * reconnects.
     */
    fun closeViewer() {
        synchronized(lock) {
            generation += 1
            receiver?.stop()
            receiver = null
            currentHost = null
            mutableState.value = SampleNativeViewerUiState()
        }
    }

    fun stop() {
        synchronized(lock) {
            generation += 1
            receiver?.stop()
            receiver = null
            currentHost = null
            currentCommand = null
            mutableState.value = SampleNativeViewerUiState()
        }
    }

    // Updates from a receiver of an earlier generation are ignored.
    private fun publish(id: Long, change: (SampleNativeViewerUiState) -> SampleNativeViewerUiState) {
        synchronized(lock) {
            // Applying change to the latest value under the lock keeps concurrent callbacks from
            // overwriting each other.
            if (generation == id) mutableState.value = change(mutableState.value)
        }
    }
}
