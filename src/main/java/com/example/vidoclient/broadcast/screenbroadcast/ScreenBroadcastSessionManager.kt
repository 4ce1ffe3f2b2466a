/*
 * Runs at most one screen-broadcast session at a time and publishes its progress as a StateFlow. A
 * session is either a JPEG receiver that delivers bitmaps or an H.264 receiver that decodes onto a
 * Surface. start parses the command and replaces any older receiver. H.264 playback begins only
 * once attachH264Surface supplies a valid surface, and detachH264Surface or stop tears it down.
 * One lock guards every field, and a generation counter lets publish discard callbacks from
 * replaced receivers.
 */
package com.example.vidoclient.broadcast.screenbroadcast

import android.graphics.Bitmap
import android.view.Surface

import com.example.vidoclient.broadcast.screenbroadcast.h264.H264StreamReceiver

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object ScreenBroadcastSessionManager {
    private val lock = Any()
    private val mutableState = MutableStateFlow(ScreenBroadcastUiState())
    val state: StateFlow<ScreenBroadcastUiState> = mutableState

    private var receiver: ScreenBroadcastReceiver? = null
    private var h264Receiver: H264StreamReceiver? = null
    private var h264Surface: Surface? = null
    private var h264Host: String? = null
    private var h264Command: ScreenBroadcastProtocol.StartCommand? = null
    private var sessionKey: String? = null
    private var generation: Long = 0L

    fun start(host: String, rawCommand: String): Boolean {
        val command = ScreenBroadcastProtocol.parseStart(rawCommand)
        if (command == null || host.isBlank()) {
            mutableState.value = ScreenBroadcastUiState(
                phase = ScreenBroadcastPhase.ERROR,
                message = "Thiếu địa chỉ giáo viên hoặc lệnh Broadcast không hợp lệ"
            )
            return false
        }

        synchronized(lock) {
            // Identifies the session by codec, host, port and token, so a repeated identical
            // command from the same host maps to the same key.
            val nextKey = "${command.videoCodec}:$host:${command.port}:${command.token}"
            // An H.264 session without a surface is still waiting for attachH264Surface.
            val h264Alive = command.videoCodec == ScreenBroadcastProtocol.VideoCodec.H264 &&
                (h264Receiver?.isRunning == true || h264Surface == null)
            val jpegAlive = command.videoCodec == ScreenBroadcastProtocol.VideoCodec.JPEG &&
                receiver?.isRunning == true
            // A repeated start for a live session returns true without restarting it, so playback
            // is not interrupted by duplicate commands.
            if (sessionKey == nextKey && (h264Alive || jpegAlive)) {
                return true
            }

            // Bumping the generation before stopping the old receivers makes any late callbacks
            // from them fail the check in publish.
            val selectedGeneration = ++generation
            receiver?.stop()
            receiver = null
            h264Receiver?.stop()
            h264Receiver = null
            sessionKey = nextKey
            mutableState.value = ScreenBroadcastUiState(
                phase = ScreenBroadcastPhase.CONNECTING,
                videoCodec = command.videoCodec,
                message = "Đang kết nối phát màn hình..."
            )

            if (command.videoCodec == ScreenBroadcastProtocol.VideoCodec.H264) {
                h264Host = host
                h264Command = command
                // If no surface is attached yet, startH264ReceiverLocked returns without starting
                // anything and the state stays CONNECTING until attachH264Surface is called.
                startH264ReceiverLocked(selectedGeneration)
                return true
            }

            h264Host = null
            h264Command = null
            // Clearing the H.264 fields means a surface attached later cannot start a stream for
            // this JPEG session.
            h264Surface = null

            val nextReceiver = ScreenBroadcastReceiver(
                host = host,
                command = command,
                onReady = { publish(selectedGeneration) { it.copy(phase = ScreenBroadcastPhase.PLAYING, message = "Đang nhận hình ảnh") } },
                onFrame = { bitmap -> publish(selectedGeneration) { ScreenBroadcastUiState(phase = ScreenBroadcastPhase.PLAYING, bitmap = bitmap) } },
                onError = { message ->
                    publish(selectedGeneration) {
                        it.copy(phase = ScreenBroadcastPhase.ERROR, bitmap = null, message = "Mất luồng phát: ${message}")
                    }
                }
            )
            receiver = nextReceiver
            nextReceiver.start()
            return true
        }
    }

    fun stop() {
        synchronized(lock) {
            // Invalidates callbacks from both receivers before they are stopped; the state then
            // returns to the idle defaults.
            generation += 1
            receiver?.stop()
            receiver = null
            h264Receiver?.stop()
            h264Receiver = null
            h264Surface = null
            h264Host = null
            h264Command = null
            sessionKey = null
            mutableState.value = ScreenBroadcastUiState()
        }
    }

    fun attachH264Surface(surface: Surface) {
        synchronized(lock) {
            // Reads the codec from the published state, so surfaces offered while no H.264 session
            // is current are ignored.
            if (mutableState.value.videoCodec != ScreenBroadcastProtocol.VideoCodec.H264) {
                return
            }
            if (h264Surface === surface && h264Receiver?.isRunning == true) {
                return
            }
            h264Receiver?.stop()
            h264Receiver = null
            h264Surface = surface
            // Reuses the current generation so the new receiver's callbacks count for the session
            // that start already began.
            startH264ReceiverLocked(generation)
        }
    }

    fun detachH264Surface(surface: Surface) {
        synchronized(lock) {
            // Identity check keeps a stale surface from stopping a receiver bound to a newer one;
            // host and command are kept so a later attach can restart playback.
            if (h264Surface !== surface) {
                return
            }
            h264Receiver?.stop()
            h264Receiver = null
            h264Surface = null
        }
    }

    /**
     * Must be called while holding lock. It returns silently, leaving h264Receiver null, when the
     * surface, host or command is missing or the surface is no longer valid.
     */
    private fun startH264ReceiverLocked(selectedGeneration: Long) {
        val surface = h264Surface ?: return
        val teacherHost = h264Host ?: return
        val command = h264Command ?: return
        if (!surface.isValid) return
        val nextReceiver = H264StreamReceiver(
            host = teacherHost,
            command = command,
            surface = surface,
            onConnecting = { message ->
                publish(selectedGeneration) { it.copy(phase = ScreenBroadcastPhase.CONNECTING, message = message) }
            },
            onPlaying = {
                publish(selectedGeneration) { it.copy(phase = ScreenBroadcastPhase.PLAYING, message = "Đang nhận H.264") }
            },
            onFatalError = { message ->
                publish(selectedGeneration) { it.copy(phase = ScreenBroadcastPhase.ERROR, message = message) }
            }
        )
        h264Receiver = nextReceiver
        nextReceiver.start()
    }

    // Updates from receivers of an older session are dropped.
    private fun publish(
        selectedGeneration: Long,
        update: (ScreenBroadcastUiState) -> ScreenBroadcastUiState
    ) {
        synchronized(lock) {
            if (generation != selectedGeneration) return
            mutableState.value = update(mutableState.value)
        }
    }
}
