/*
 * Runs one background worker that connects to the host on the command's port and sends the token.
 * After an OK reply it feeds each received access unit to a MediaCodec AVC decoder that renders
 * straight onto the given Surface. start() and stop() share the running flag and the worker and
 * socket fields, and stop() closes the socket to unblock a pending connect or read. A broken
 * connection is torn down and retried with growing backoff, except a refusal before the handshake,
 * which reports onFatalError and ends. onPlaying fires on the first rendered frame of each
 * connection, and onConnecting reports each retry.
 */
package com.example.vidoclient.broadcast.screenbroadcast.h264

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log
import android.view.Surface
import com.example.vidoclient.broadcast.screenbroadcast.ScreenBroadcastProtocol
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Class sử dụng screen-broadcast: nhận H264 access-unit trên TCP riêng,
 * giải mã bằng [android.media.MediaCodec] rồi render trực tiếp lên Surface.
 *
 * Khi TCP mất, worker tự kết nối lại.
 */
internal class H264StreamReceiver(
    private val host: String,
    private val command: ScreenBroadcastProtocol.StartCommand,
    private val surface: Surface,
    private val onConnecting: (String) -> Unit,
    private val onPlaying: () -> Unit,
    private val onFatalError: (String) -> Unit
) {
    private val running = AtomicBoolean(false)
    @Volatile private var worker: Thread? = null
    /**
     * This field holds the live socket so that stop() on another thread can close it.
     */
    @Volatile private var socket: Socket? = null

    val isRunning: Boolean
        get() = running.get()

    fun start() {
        // A second start() while running is a no-op, so at most one worker is launched per stopped
        // state.
        if (!running.compareAndSet(false, true)) return
        val thread = Thread({ runLoop() }, "VidoH264ScreenReceiver")
        worker = thread
        thread.start()
    }

    fun stop() {
        // The flag is cleared before the close so that the worker's failing read sees running
        // false and exits without reporting an error.
        running.set(false)
        try { socket?.close() } catch (_: Exception) {}
        // The interrupt wakes a worker sleeping in backoff.
        worker?.interrupt()
    }

    private fun runLoop() {
        try {
            var reconnectAttempt = 0
            // Each pass is one connection with its own socket and decoder; an invalid surface ends
            // the loop.
            // A worker that a later start() replaced stops and leaves running alone.
            while (running.get() && worker === Thread.currentThread() && surface.isValid) {
                var decoder: MediaCodec? = null
                var currentSocket: Socket? = null
                var handshakeReady = false
                try {
                    currentSocket = Socket()
                    socket = currentSocket
                    currentSocket.tcpNoDelay = true
                    currentSocket.connect(InetSocketAddress(host, command.port), 5000)
                    // If no data arrives for 15 seconds, the read throws and the loop reconnects.
                    currentSocket.soTimeout = 15_000
                    val input = DataInputStream(BufferedInputStream(currentSocket.getInputStream(), 64 * 1024))
                    val output = BufferedOutputStream(currentSocket.getOutputStream())
                    output.write("AUTH ${command.token}\n".toByteArray(Charsets.US_ASCII))
                    output.flush()
                    val reply = H264StreamProtocol.readAuthReply(input)
                    if (reply != "OK") throw IOException("Máy giáo viên từ chối kết nối H264: $reply")
                    // Once set, later errors on this connection always lead to a reconnect rather
                    // than a fatal error.
                    handshakeReady = true

                    val format = MediaFormat.createVideoFormat(
                        MediaFormat.MIMETYPE_VIDEO_AVC,
                        command.width,
                        command.height
                    ).apply {
                        // The input size matches the 2 MiB cap that readFrame enforces.
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2 * 1024 * 1024)
                    }
                    decoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
                    decoder.configure(format, surface, null, 0)
                    decoder.start()

                    var playingNotified = false
                    val bufferInfo = MediaCodec.BufferInfo()
                    var waitingForKeyFrame = true

                    while (running.get()) {
                        val frame = H264StreamProtocol.readFrame(input)
                        // On each new connection, frames are dropped until the first key frame
                        // arrives.
                        if (waitingForKeyFrame && !frame.keyFrame) continue
                        waitingForKeyFrame = false

                        // The call waits up to 80 ms for an input buffer. A timeout is treated
                        // like a network failure, so the socket and decoder are rebuilt.
                        val inputIndex = decoder.dequeueInputBuffer(80_000L)
                        if (inputIndex < 0) {
                            throw IOException("Bộ giải mã H264 bị nghẽn input")
                        }
                        val inputBuffer = decoder.getInputBuffer(inputIndex)
                            ?: throw IOException("Không lấy được input MediaCodec")
                        inputBuffer.clear()
                        if (frame.bytes.size > inputBuffer.remaining()) {
                            throw IOException("Gói H264 vượt kích thước input MediaCodec")
                        }
                        inputBuffer.put(frame.bytes)
                        val presentationTimeUs =
                            SystemClock.elapsedRealtimeNanos() / 1_000L
                        decoder.queueInputBuffer(
                            inputIndex,
                            0,
                            frame.bytes.size,
                            presentationTimeUs,
                            if (frame.keyFrame) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                        )

                        var drained = 0
                        // At most 8 frames are rendered per input, with a 1 ms wait each, so
                        // reading the socket is not starved. Format changes do not count toward
                        // the 8.
                        while (drained < 8) {
                            val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 1_000L)
                            when {
                                outputIndex >= 0 -> {
                                    decoder.releaseOutputBuffer(outputIndex, true)
                                    drained++
                                    if (!playingNotified && running.get()) {
                                        playingNotified = true
                                        // Resetting the counter makes the next failure start again
                                        // at 500 ms.
                                        reconnectAttempt = 0
                                        onPlaying()
                                    }
                                }

                                outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> break

                                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                                    // Tiếp tục poll output.
                                }

                                else -> break
                            }
                        }
                    }
                } catch (e: Exception) {
                    // A stopped or superseded worker exits quietly without calling any callback.
                    if (!running.get() || worker !== Thread.currentThread()) return
                    val message = e.message ?: e.javaClass.simpleName
                    Log.w(TAG, "stream error: $message", e)
                    // This matches the refusal text thrown after the auth reply, and only before
                    // the handshake completed.
                    if (!handshakeReady && message.contains("từ chối kết nối H264")) {
                        onFatalError(message)
                        return
                    }
                    onConnecting("H264 gián đoạn, đang tự kết nối lại: $message")
                } finally {
                    // Each cleanup step is guarded separately, so one failure does not skip the
                    // others.
                    try { decoder?.stop() } catch (_: Exception) {}
                    try { decoder?.release() } catch (_: Exception) {}
                    try { currentSocket?.close() } catch (_: Exception) {}
                    // The shared field is cleared only if no other socket has replaced it.
                    if (socket === currentSocket) socket = null
                }

                if (!running.get()) return
                // Attempts 1 to 4 wait 500, 1000, 2000 and 4000 ms. Every later attempt waits 5000
                // ms, and 0 to 350 ms of jitter is added each time.
                reconnectAttempt = (reconnectAttempt + 1).coerceAtMost(5)
                val backoffMs = when (reconnectAttempt) {
                    1 -> 500L
                    2 -> 1_000L
                    3 -> 2_000L
                    4 -> 4_000L
                    else -> 5_000L
                }
                val jitterMs = (0L..350L).random()
                try { Thread.sleep(backoffMs + jitterMs) } catch (_: InterruptedException) { return }
            }
        } finally {
            // Only the current worker resets the shared state, so a superseded thread cannot stop
            // its successor.
            if (worker === Thread.currentThread()) {
                running.set(false)
                worker = null
            }
        }
    }

    private companion object {
        const val TAG = "VidoH264Screen"
    }
}
