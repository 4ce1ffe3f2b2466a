/*
 * Keeps one process-wide area-broadcast session and exposes its UI state as a StateFlow. A start
 * command is parsed and recorded first, then a JPEG receiver or an H.264 receiver is connected to
 * the host. The H.264 receiver runs only while a valid Surface is attached. Every read and write
 * of the fields below happens under one lock. A generation counter is bumped on every teardown or
 * restart, and receiver callbacks go through publish, which drops updates whose captured
 * generation is no longer current.
 */
package com.example.vidoclient.broadcast.screenareabroadcast

import android.view.Surface

import com.example.vidoclient.broadcast.screenareabroadcast.h264.H264AreaBroadcastReceiver

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ScreenAreaBroadcastSessionManager {
    private val lock = Any()
    private val mutableState = MutableStateFlow(ScreenAreaBroadcastUiState())
    private var receiver: ScreenAreaBroadcastReceiver? = null
    private var h264Receiver: H264AreaBroadcastReceiver? = null
    private var h264Surface: Surface? = null
    /**
     * Normalized form of the active start command, or null when there is no session; comparing it
     * decides whether a command is new or a repeat.
     */
    private var currentCommand: String? = null
    private var currentHost: String? = null
    /**
     * Survives reconnects and closeViewer within one session; only a new command or stop clears
     * it.
     */
    private var fullscreenRequested: Boolean = false
    /**
     * Captured by each receiver's callbacks; any value other than the current one marks those
     * callbacks as stale.
     */
    private var generation: Long = 0L

    val state: StateFlow<ScreenAreaBroadcastUiState> = mutableState

    /**
     * Returns false only when the command does not parse. A repeated command returns true without
     * touching anything, so running receivers keep playing. A different command stops both
     * receivers and resets the state to the new size and codec, but connects nothing.
     */
    fun noteStart(rawCommand: String): Boolean {
        val normalized = ScreenAreaBroadcastProtocol.normalize(rawCommand)
        val start = ScreenAreaBroadcastProtocol.parseStart(normalized) ?: return false
        val shouldPrepare: Boolean
        synchronized(lock) {
            shouldPrepare = currentCommand != normalized
            if (shouldPrepare) {
                generation += 1L
                receiver?.stop()
                receiver = null
                h264Receiver?.stop()
                h264Receiver = null
                h264Surface = null
                currentCommand = normalized
                currentHost = null
                fullscreenRequested = false
                mutableState.value = ScreenAreaBroadcastUiState(
                    sessionId = normalized,
                    videoWidth = start.width,
                    videoHeight = start.height,
                    videoCodec = start.videoCodec,
                )
            }
        }
        return true
    }

    /**
     * Returns true when a receiver is already running for this host and command, when one was
     * started, or when H.264 is waiting for a surface.
     */
    fun start(host: String, rawCommand: String): Boolean {
        val normalized = ScreenAreaBroadcastProtocol.normalize(rawCommand)
        val start = ScreenAreaBroadcastProtocol.parseStart(normalized)
        // This error state drops the session id and codec but keeps the fullscreen flag.
        if (start == null || host.isBlank()) {
            synchronized(lock) {
                mutableState.value = ScreenAreaBroadcastUiState(
                    phase = ScreenAreaBroadcastPhase.ERROR,
                    message = "Thiếu IP giáo viên hoặc lệnh phát khu vực không hợp lệ",
                    fullscreen = fullscreenRequested,
                )
            }
            return false
        }
        if (!noteStart(normalized)) return false

        synchronized(lock) {
            // noteStart and this block take the lock separately, so another call may have replaced
            // the command in between; then this call gives up.
            if (currentCommand != normalized) return false
            // Reuses the current receiver when the host is unchanged. For H.264, a missing surface
            // also counts as ready, because nothing can start until attachH264Surface supplies
            // one.
            if (
                currentHost == host &&
                (
                    (
                        start.videoCodec == ScreenAreaBroadcastProtocol.VideoCodec.JPEG &&
                            receiver?.isRunning == true
                    ) || (
                        start.videoCodec == ScreenAreaBroadcastProtocol.VideoCodec.H264 &&
                            (h264Receiver?.isRunning == true || h264Surface == null)
                    )
                    )
            ) return true

            // Bumped before the old receivers stop, so any callback they still deliver is ignored.
            generation += 1L
            val thisGeneration = generation
            receiver?.stop()
            receiver = null
            h264Receiver?.stop()
            h264Receiver = null
            currentHost = host
            mutableState.value = ScreenAreaBroadcastUiState(
                phase = ScreenAreaBroadcastPhase.CONNECTING,
                message = "Đang kết nối phát khu vực...",
                sessionId = normalized,
                fullscreen = fullscreenRequested,
                videoCodec = start.videoCodec,
                videoWidth = start.width,
                videoHeight = start.height,
            )
            // If no valid surface is attached yet, this starts nothing and the state stays
            // CONNECTING until a surface arrives.
            if (start.videoCodec == ScreenAreaBroadcastProtocol.VideoCodec.H264) {
                startH264ReceiverLocked(thisGeneration)
                return true
            }
            // Each callback is bound to thisGeneration, so frames from this receiver stop updating
            // the state once a later reset happens.
            val nextReceiver = ScreenAreaBroadcastReceiver(
                host = host,
                command = start,
                onReady = {
                    publish(thisGeneration) {
                        it.copy(phase = ScreenAreaBroadcastPhase.PLAYING, message = "Đang nhận hình ảnh")
                    }
                },
                onFrame = { bitmap ->
                    publish(thisGeneration) {
                        it.copy(
                            phase = ScreenAreaBroadcastPhase.PLAYING,
                            bitmap = bitmap,
                            message = "",
                        )
                    }
                },
                onError = { message ->
                    publish(thisGeneration) {
                        it.copy(
                            phase = ScreenAreaBroadcastPhase.ERROR,
                            bitmap = null,
                            message = "Mất luồng phát khu vực: $message",
                        )
                    }
                },
            )
            receiver = nextReceiver
            nextReceiver.start()
            return true
        }
    }

    /**
     * Tears down playback but keeps the command and the fullscreen flag. Because currentHost
     * becomes null, a later start with the same command reconnects instead of taking the early
     * return.
     */
    fun closeViewer() {
        synchronized(lock) {
            generation += 1L
            receiver?.stop()
            receiver = null
            h264Receiver?.stop()
            h264Receiver = null
            h264Surface = null
            currentHost = null
            val command = currentCommand
            // With no command this parses an empty string; the fallbacks below then give JPEG and
            // a size of 0 by 0.
            val start = ScreenAreaBroadcastProtocol.parseStart(command.orEmpty())
            mutableState.value = ScreenAreaBroadcastUiState(
                fullscreen = fullscreenRequested,
                videoCodec = start?.videoCodec ?: ScreenAreaBroadcastProtocol.VideoCodec.JPEG,
                sessionId = command.orEmpty(),
                videoWidth = start?.width ?: 0,
                videoHeight = start?.height ?: 0,
            )
        }
    }

    fun setFullscreen(enabled: Boolean) {
        synchronized(lock) {
            // Without a session the request is dropped, so it cannot carry over into the next
            // command.
            if (currentCommand == null) return
            fullscreenRequested = enabled
            mutableState.value = mutableState.value.copy(fullscreen = enabled)
        }
    }

    /**
     * Full reset: clears the command, the host and the fullscreen flag, and restores the default
     * state.
     */
    fun stop() {
        synchronized(lock) {
            generation += 1L
            receiver?.stop()
            receiver = null
            h264Receiver?.stop()
            h264Receiver = null
            h264Surface = null
            currentCommand = null
            currentHost = null
            fullscreenRequested = false
            mutableState.value = ScreenAreaBroadcastUiState()
        }
    }

    fun attachH264Surface(surface: Surface) {
        synchronized(lock) {
            // Checks the codec in the published state, so a surface offered during a JPEG session,
            // or after no command has parsed, is ignored.
            if (mutableState.value.videoCodec != ScreenAreaBroadcastProtocol.VideoCodec.H264) return
            // Re-attaching the same surface while its receiver is running would only cause a
            // pointless restart.
            if (h264Surface === surface && h264Receiver?.isRunning == true) return
            h264Receiver?.stop()
            h264Receiver = null
            h264Surface = surface
            // A new generation, so a late update from the stopped receiver is ignored.
            generation += 1L
            startH264ReceiverLocked(generation)
        }
    }

    /**
     * Only the surface currently held is detached, so a late detach of an older surface cannot
     * stop a receiver using a newer one. The phase and message stay as they were.
     */
    fun detachH264Surface(surface: Surface) {
        synchronized(lock) {
            if (h264Surface !== surface) return
            generation += 1L
            h264Receiver?.stop()
            h264Receiver = null
            h264Surface = null
        }
    }

    /**
     * Must be called with the lock held. It silently does nothing unless a surface, a host and an
     * H.264 command are all present and the surface is still valid.
     */
    private fun startH264ReceiverLocked(thisGeneration: Long) {
        val surface = h264Surface ?: return
        val host = currentHost ?: return
        val command = currentCommand ?: return
        val start = ScreenAreaBroadcastProtocol.parseStart(command) ?: return
        if (start.videoCodec != ScreenAreaBroadcastProtocol.VideoCodec.H264 || !surface.isValid) return
        val nextReceiver = H264AreaBroadcastReceiver(
            host = host,
            command = start,
            surface = surface,
            onConnecting = { message ->
                publish(thisGeneration) {
                    it.copy(phase = ScreenAreaBroadcastPhase.CONNECTING, message = message)
                }
            },
            onPlaying = {
                publish(thisGeneration) {
                    it.copy(phase = ScreenAreaBroadcastPhase.PLAYING, message = "Đang nhận H.264")
                }
            },
            onFatalError = { message ->
                publish(thisGeneration) {
                    it.copy(phase = ScreenAreaBroadcastPhase.ERROR, message = message)
                }
            },
        )
        h264Receiver = nextReceiver
        nextReceiver.start()
    }

    // Updates from receivers of an older session are ignored.
    private fun publish(thisGeneration: Long, update: (ScreenAreaBroadcastUiState) -> ScreenAreaBroadcastUiState) {
        synchronized(lock) {
            // For example, a receiver built at generation 3 keeps calling back after stop bumps
            // the counter to 4; each of its updates returns here unapplied.
            if (thisGeneration != generation) return
            mutableState.value = update(mutableState.value)
        }
    }
}
