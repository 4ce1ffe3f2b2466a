/*
 * Keeps one process-wide camera viewing session: the accepted start command, the host it is
 * received from and one receiver, all guarded by a single lock and exposed read-only as a
 * StateFlow. noteStart records a command without connecting, start validates it and then replaces
 * the receiver, closeViewer drops only the receiver and host, and stop clears everything. Every
 * replacement or reset increments generation. Each receiver's callbacks capture the generation
 * current when it was built, so late callbacks from a replaced receiver are dropped in publish.
 */
package com.example.vidoclient.broadcast.camerabroadcast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object CameraBroadcastSessionManager {
    private val lock = Any()
    private val mutableState = MutableStateFlow(CameraBroadcastUiState())
    private var generation = 0L
    /**
     * Stored in normalized form, so equality checks compare commands after normalization.
     */
    private var currentCommand: String? = null
    private var currentHost: String? = null
    private var receiver: CameraBroadcastReceiver? = null

    val state: StateFlow<CameraBroadcastUiState> = mutableState

    fun noteStart(rawCommand: String): Boolean {
        val command = CameraBroadcastProtocol.normalize(rawCommand)
        if (CameraBroadcastProtocol.parseStart(command) == null) return false
        synchronized(lock) {
            // Repeating the same command does nothing, so a resent start keeps the running
            // receiver and current picture.
            if (currentCommand == command) return true
            generation += 1L
            receiver?.stop()
            receiver = null
            currentCommand = command
            currentHost = null
            mutableState.value = CameraBroadcastUiState()
            return true
        }
    }

    fun start(host: String, rawCommand: String): Boolean {
        val command = CameraBroadcastProtocol.normalize(rawCommand)
        val settings = CameraBroadcastProtocol.parseStart(command)
        if (settings == null || host.isBlank()) {
            synchronized(lock) {
                mutableState.value = CameraBroadcastUiState(
                    CameraBroadcastPhase.ERROR,
                    message = "Thiếu IP giáo viên hoặc lệnh phát camera không hợp lệ"
                )
            }
            return false
        }
        // A new command resets the session through noteStart; the same command passes straight
        // through.
        if (!noteStart(command)) return false
        synchronized(lock) {
            // The lock is released between noteStart and here, so another thread may have switched
            // commands; this start then gives up.
            if (currentCommand != command) return false
            // The same host with a live receiver is kept, so repeated calls do not reconnect.
            if (currentHost == host && receiver?.isRunning == true) return true
            generation += 1L
            val id = generation
            receiver?.stop()
            receiver = null
            currentHost = host
            mutableState.value = CameraBroadcastUiState(
                CameraBroadcastPhase.CONNECTING,
                message = "Đang kết nối phát camera..."
            )
            receiver = CameraBroadcastReceiver(
                host,
                settings,
                {
                    // copy keeps any frame already shown and only changes the phase and message.
                    publish(id) { it.copy(phase = CameraBroadcastPhase.PLAYING, message = "Đang nhận hình ảnh") }
                },
                { bitmap ->
                    publish(id) { CameraBroadcastUiState(CameraBroadcastPhase.PLAYING, bitmap) }
                },
                { message ->
                    publish(id) {
                        it.copy(
                            phase = CameraBroadcastPhase.ERROR,
                            bitmap = null,
                            message = "Mất luồng camera: $message"
                        )
                    }
                }
            )
            // Started only after being stored, inside the lock, so a concurrent stop or close sees
            // it and stops it.
            receiver?.start()
        }
        return true
    }

    /**
     * currentCommand survives, so a later start with the same command skips the reset in noteStart
     * and reconnects because currentHost is null.
     */
    fun closeViewer() {
        synchronized(lock) {
            generation += 1L
            receiver?.stop()
            receiver = null
            currentHost = null
            mutableState.value = CameraBroadcastUiState()
        }
    }

    fun stop() {
        synchronized(lock) {
            generation += 1L
            receiver?.stop()
            receiver = null
            currentCommand = null
            currentHost = null
            mutableState.value = CameraBroadcastUiState()
        }
    }

    // Updates from a receiver of an older generation are ignored.
    private fun publish(id: Long, change: (CameraBroadcastUiState) -> CameraBroadcastUiState) {
        synchronized(lock) {
            // For example, a receiver built at generation 5 keeps id 5; after closeViewer raises
            // generation to 6, its callbacks no longer change the state.
            if (generation == id) mutableState.value = change(mutableState.value)
        }
    }
}
