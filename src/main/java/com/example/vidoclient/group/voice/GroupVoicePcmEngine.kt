/*
 * Captures 16-bit mono PCM from the microphone at 16 kHz, resamples each frame to the mixer's
 * chunk size and rate, streams it to a group mixer over TCP, and plays the mixed frames the mixer
 * sends back. start spawns one worker that runs runVoice. runVoice opens the recorder, player and
 * effects once, then loops over connection attempts. In each attempt a TX thread sends microphone
 * frames while the worker reads and plays incoming frames. The volatile fields expose the worker's
 * live socket, recorder, player and thread so stop, running on another thread, can close or pause
 * them and unblock those loops. alive() ties every loop to both the running flag and
 * GroupVoiceSessionManager.isCurrent(requestId).
 */
package com.example.vidoclient.group.voice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.math.roundToInt
import kotlin.text.Charsets

/**
 * Gửi PCM 16 kHz từ micro lên mixer nhóm qua TCP và phát âm thanh trộn mà mixer trả về.
 *
 * AcousticEchoCanceler/NoiseSuppressor được bật khi thiết bị hỗ trợ. GroupVoiceMicSupport lo định tuyến,
 * bật AGC và xử lý từng frame micro trước khi gửi.
 */
class GroupVoicePcmEngine(
    private val context: Context,
    private val requestId: Long,
    private val endpoint: GroupVoiceSessionManager.Endpoint,
    private val onFatal: (String) -> Unit
) {
    companion object {
        /**
         * Used as the sample rate for both capture and playback. Mixer frames at another rate are
         * resampled to and from it.
         */
        private const val DEVICE_RATE = 16_000
        private const val RETRY_DELAY_MS = 1_200L
    }

    /**
     * Written by stop, by the TX thread when the microphone fails, and by runVoice's cleanup. It
     * is volatile so loops on other threads see the change.
     */
    @Volatile private var running = false
    /**
     * Points at the current attempt's socket so stop can close it, which makes blocked reads and
     * writes throw and ends the attempt.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var recorder: AudioRecord? = null
    @Volatile private var player: AudioTrack? = null
    @Volatile private var worker: Thread? = null

    /**
     * running is set before the thread is spawned, so alive() is already true when runVoice
     * begins.
     */
    fun start() {
        if (running) return
        running = true
        worker = thread(name = "VIDO-GroupVoice-PCM", isDaemon = true) { runVoice() }
    }

    /**
     * Clears running first so every alive() check fails. It then closes the socket, stops the
     * recorder and pauses the player to wake blocked calls, and waits up to 650 ms for the worker.
     * The join is skipped when stop runs on the worker itself, for example from onFatal, because a
     * thread joining itself would block forever.
     */
    fun stop() {
        running = false
        try { socket?.close() } catch (_: Exception) {}
        try { recorder?.stop() } catch (_: Exception) {}
        try { player?.pause() } catch (_: Exception) {}
        val old = worker
        old?.interrupt()
        if (old != null && old != Thread.currentThread()) {
            try { old.join(650L) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
        }
    }

    private fun alive(): Boolean = running && GroupVoiceSessionManager.isCurrent(requestId)

    /**
     * Devices and effects are kept in locals so the finally block releases exactly what this run
     * created.
     */
    private fun runVoice() {
        var activeRecorder: AudioRecord? = null
        var activePlayer: AudioTrack? = null
        var echoCanceler: AcousticEchoCanceler? = null
        var noiseSuppressor: NoiseSuppressor? = null
        val micSupport = GroupVoiceMicSupport(context)
        try {
            if (ContextCompat.checkSelfPermission(
                    context, Manifest.permission.RECORD_AUDIO
                ) != PackageManager.PERMISSION_GRANTED
            ) throw SecurityException("Chưa cấp quyền micro")
            micSupport.prepareRoute()

            val recordMinimum = AudioRecord.getMinBufferSize(
                DEVICE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            val playMinimum = AudioTrack.getMinBufferSize(
                DEVICE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
            )
            // getMinBufferSize returns a negative error code when the device cannot use this rate,
            // channel and encoding combination.
            if (recordMinimum <= 0 || playMinimum <= 0) {
                throw IllegalStateException("Android không hỗ trợ PCM 16 kHz")
            }

            // Number of 16 kHz samples that cover the same time as one mixer chunk. For example, a
            // chunk of 960 at 48000 Hz gives 960*16000/48000 = 320 samples, so recordBytes is 640.
            // At a mixer rate of 16000, captureSamples equals chunk.
            val captureSamples = (endpoint.chunk * DEVICE_RATE.toDouble() /
                    endpoint.rate.toDouble()).roundToInt().coerceAtLeast(1)
            val recordBytes = captureSamples * java.lang.Short.BYTES
            val captureFormat = AudioFormat.Builder()
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(DEVICE_RATE)
                .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
                .build()
            // Ưu tiên nguồn VOICE_COMMUNICATION; nếu không khởi tạo được thì mở lại bằng nguồn MIC.
            val firstRecorder = runCatching {
                createRecorder(
                    captureFormat,
                    recordMinimum,
                    recordBytes,
                    MediaRecorder.AudioSource.VOICE_COMMUNICATION
                )
            }.getOrNull()
            // If the first build threw or produced an uninitialized recorder, that instance is
            // released and a MIC recorder is built instead. An exception from that second build
            // reaches the outer catch and onFatal.
            activeRecorder = firstRecorder
                ?.takeIf { it.state == AudioRecord.STATE_INITIALIZED }
                ?: {
                    // Giải phóng instance lỗi rồi mở fallback.
                    runCatching { firstRecorder?.release() }
                    createRecorder(
                        captureFormat,
                        recordMinimum,
                        recordBytes,
                        MediaRecorder.AudioSource.MIC
                    )
                }()
            if (activeRecorder.state != AudioRecord.STATE_INITIALIZED) {
                throw IllegalStateException("Không mở được micro")
            }
            recorder = activeRecorder

            // The playback buffer holds at least eight capture frames, 5120 bytes for a 640-byte
            // frame, or the platform minimum if that is larger.
            activePlayer = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                )
                .setAudioFormat(
                    AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(DEVICE_RATE)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build()
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(playMinimum, recordBytes * 8))
                .build()
            if (activePlayer.state != AudioTrack.STATE_INITIALIZED) {
                throw IllegalStateException("Không mở được loa")
            }
            player = activePlayer

            // Effects are attached to the recorder's audio session. Any failure to create or
            // enable one is swallowed, so capture continues without it. Effects that were created
            // are released in the finally block.
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = runCatching {
                    AcousticEchoCanceler.create(activeRecorder.audioSessionId)
                }.getOrDefault(null)
                runCatching { echoCanceler?.enabled = true }
            }
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = runCatching {
                    NoiseSuppressor.create(activeRecorder.audioSessionId)
                }.getOrDefault(null)
                runCatching { noiseSuppressor?.enabled = true }
            }

            micSupport.enableAutomaticGainControl(activeRecorder)
            // Recording and playback start once here and keep running across reconnect attempts.
            activeRecorder.startRecording()
            activePlayer.play()

            // Each pass is one connection attempt. Any exception ends only that attempt. The
            // worker then reports reconnecting, waits RETRY_DELAY_MS and tries again while alive()
            // holds.
            while (alive()) {
                var attemptSocket: Socket? = null
                var txThread: Thread? = null
                try {
                    // The socket is published before connect, so stop can close it during the
                    // 4-second connect wait.
                    attemptSocket = Socket().also { current ->
                        socket = current
                        // Tránh Nagle làm cộng thêm độ trễ cho mỗi gói thoại ngắn.
                        current.tcpNoDelay = true
                        current.connect(
                            InetSocketAddress(endpoint.host, endpoint.port), 4_000
                        )
                        // Timeout đọc để luồng nhận không bị treo mãi khi mixer im lặng.
                        current.soTimeout = 8_000
                    }
                    val input = BufferedInputStream(attemptSocket.getInputStream(), 32_768)
                    val output = BufferedOutputStream(attemptSocket.getOutputStream(), 32_768)
                    // Báo cho mixer biết client đã sẵn sàng trước khi trao đổi PCM.
                    output.write("CLIENT_READY\n".toByteArray(Charsets.US_ASCII))
                    output.flush()

                    // Sends exactly endpoint.chunk samples per captured frame, either zeros or the
                    // resampled microphone audio. The mixer therefore receives a steady stream
                    // even while muted or while the presentation is paused.
                    txThread = thread(name = "VIDO-GroupVoice-TX", isDaemon = true) {
                        val record = ByteArray(recordBytes)
                        val silence = ByteArray(endpoint.chunk * java.lang.Short.BYTES)
                        var sentAudio = false
                        try {
                            while (alive() && !attemptSocket.isClosed) {
                                try {
                                    // A microphone failure stops the whole engine, not only this
                                    // attempt. running becomes false, so the worker's loop exits
                                    // and no reconnect follows.
                                    readMicFully(activeRecorder, record)
                                } catch (error: Exception) {
                                    if (alive()) onFatal("Lỗi đọc micro: ${error.message ?: error::class.java.simpleName}")
                                    running = false
                                    break
                                }
                                val suppress = GroupVoiceSessionManager.isMuted() ||
                                    GroupVoiceSessionManager.isPresentationPaused()
                                micSupport.processMicrophoneFrame(activeRecorder, record, suppress)
                                val payload = if (suppress) silence else {
                                    // Resamples captureSamples values at 16 kHz into
                                    // endpoint.chunk values at the mixer rate.
                                    convertSamples(record, captureSamples, endpoint.chunk)
                                }
                                output.write(payload)
                                output.flush()
                                micSupport.noteSentFrame()
                                if (!sentAudio) {
                                    // Chỉ báo LIVE sau khi gói đầu tiên đã ghi qua OutputStream không lỗi.
                                    GroupVoiceSessionManager.reportLive(requestId)
                                    sentAudio = true
                                }
                            }
                        } catch (error: Exception) {
                            // Send errors are logged only while still alive. In every case the
                            // finally block closes the socket, which also ends the worker's read
                            // loop.
                            if (alive()) Log.e("VIDO_GROUP_MIC", "Gửi PCM lên mixer bị lỗi", error)
                        } finally {
                            // Đóng socket để đánh thức luồng nhận đang chờ đọc.
                            try { attemptSocket.close() } catch (_: Exception) {}
                        }
                    }

                    val playback = ByteArray(endpoint.chunk * java.lang.Short.BYTES)
                    while (alive() && !attemptSocket.isClosed) {
                        // With soTimeout at 8 s, a silent mixer causes a SocketTimeoutException
                        // here, which ends the attempt and leads to a reconnect.
                        readFully(input, playback)
                        // While the presentation is paused, each frame is still read in full and
                        // then dropped, so the stream stays aligned on frame boundaries.
                        if (GroupVoiceSessionManager.isPresentationPaused()) continue
                        // Phát thẳng khi mixer đã dùng 16 kHz, ngược lại nội suy về tần số của thiết bị.
                        val samples = if (endpoint.rate == DEVICE_RATE) playback else {
                            // Turns endpoint.chunk mixer samples into captureSamples device
                            // samples, for example 960 into 320. At 16 kHz the bytes are played
                            // without a copy.
                            convertSamples(playback, endpoint.chunk, captureSamples)
                        }
                        var offset = 0
                        // Ghi đến hết frame; số byte ghi được không dương được coi là lỗi.
                        while (offset < samples.size && alive()) {
                            // WRITE_BLOCKING can accept fewer bytes than asked, so writing resumes
                            // from offset. A negative value is an AudioTrack error code.
                            val written = activePlayer.write(samples, offset, samples.size - offset, AudioTrack.WRITE_BLOCKING)
                            if (written <= 0) throw IllegalStateException("Không phát được âm thanh nhóm: $written")
                            offset += written
                        }
                    }
                } catch (_: Exception) {
                    if (alive()) GroupVoiceSessionManager.reportReconnecting(requestId)
                } finally {
                    // Closing first makes a TX write that is still blocked fail, so the 450 ms
                    // join can finish. The field is cleared only if stop or a newer attempt has
                    // not replaced it.
                    try { attemptSocket?.close() } catch (_: Exception) {}
                    if (socket === attemptSocket) socket = null
                    try { txThread?.join(450L) } catch (_: InterruptedException) { Thread.currentThread().interrupt() }
                    // Bỏ âm thanh cũ còn trong bộ đệm trước khi nối lại.
                    try { activePlayer.flush() } catch (_: Exception) {}
                }
                if (alive()) {
                    // stop interrupts the worker, so an interrupt during the retry delay ends the
                    // loop at once.
                    try { Thread.sleep(RETRY_DELAY_MS) } catch (_: InterruptedException) { break }
                }
            }
        } catch (error: Exception) {
            // Setup failures such as a missing permission, an unsupported format or a device that
            // fails to open reach onFatal only while alive. Errors caused by stop therefore stay
            // silent.
            if (alive()) {
                val detail = error.message ?: error::class.java.simpleName
                onFatal("Không chạy được thoại nhóm: $detail")
            }
        } finally {
            // Effects are released before their recorder. Each device is stopped before it is
            // released.
            running = false
            try { socket?.close() } catch (_: Exception) {}
            try { echoCanceler?.release() } catch (_: Exception) {}
            try { noiseSuppressor?.release() } catch (_: Exception) {}
            try { activeRecorder?.stop() } catch (_: Exception) {}
            try { activePlayer?.stop() } catch (_: Exception) {}
            try { activeRecorder?.release() } catch (_: Exception) {}
            try { activePlayer?.release() } catch (_: Exception) {}
            // Fields are cleared only while they still reference this run's instances.
            if (recorder === activeRecorder) recorder = null
            if (player === activePlayer) player = null
            micSupport.close()
            worker = null
        }
    }

    /**
     * The recorder buffer holds at least six capture frames, 3840 bytes for a 640-byte frame, or
     * the platform minimum if that is larger.
     */
    private fun createRecorder(
        captureFormat: AudioFormat,
        recordMinimum: Int,
        recordBytes: Int,
        audioSource: Int
    ): AudioRecord {
        return AudioRecord.Builder()
            .setAudioSource(audioSource)
            .setAudioFormat(captureFormat)
            .setBufferSizeInBytes(maxOf(recordMinimum, recordBytes * 6))
            .build()
    }

    /**
     * Loops because a blocking read can return fewer bytes than asked, and a non-positive result
     * is treated as a failure. If alive() turns false partway through, the short frame raises
     * EOFException so a partial frame is never sent.
     */
    private fun readMicFully(record: AudioRecord, target: ByteArray) {
        var offset = 0
        while (offset < target.size && alive()) {
            val read = record.read(target, offset, target.size - offset, AudioRecord.READ_BLOCKING)
            if (read <= 0) throw IllegalStateException("Micro trả về $read")
            offset += read
        }
        if (offset != target.size) throw EOFException("Đã dừng microphone")
    }

    /**
     * A read of 0 bytes only loops again, while -1 means the mixer closed the stream. A frame cut
     * short by a stop raises EOFException, and socket timeouts propagate to the caller.
     */
    private fun readFully(input: BufferedInputStream, buffer: ByteArray) {
        var offset = 0
        while (offset < buffer.size && alive()) {
            val read = input.read(buffer, offset, buffer.size - offset)
            if (read < 0) throw EOFException("Mixer đã đóng kết nối")
            offset += read
        }
        if (offset < buffer.size) throw EOFException("Phiên thoại đã kết thúc")
    }

    /**
     * Linear interpolation that maps the first and last source samples onto the first and last
     * output samples. Output index i reads position i*(src-1)/(dst-1). For src 320 and dst 960,
     * i=3 gives 3*319/959 ≈ 0.998, which blends sample 0 at weight 0.002 with sample 1 at weight
     * 0.998. Results are clamped to the 16-bit range and written little-endian.
     */
    private fun convertSamples(src: ByteArray, srcSamples: Int, dstSamples: Int): ByteArray {
        if (srcSamples == dstSamples) return src.copyOf()
        val out = ByteArray(dstSamples * java.lang.Short.BYTES)
        for (i in 0 until dstSamples) {
            val srcPosition = if (dstSamples == 1) 0.0
            else i.toDouble() * (srcSamples - 1).toDouble() / (dstSamples - 1).toDouble()
            val base = srcPosition.toInt().coerceIn(0, srcSamples - 1)
            val next = (base + 1).coerceAtMost(srcSamples - 1)
            val fraction = srcPosition - base
            val mixed = sample(src, base) * (1.0 - fraction) + sample(src, next) * fraction
            val value = mixed.roundToInt().coerceIn(-32_768, 32_767)
            out[i * 2] = (value and 0xff).toByte()
            out[i * 2 + 1] = ((value shr 8) and 0xff).toByte()
        }
        return out
    }

    /**
     * Reads the little-endian signed 16-bit value at a sample index, whose byte offset is index*2.
     * toShort restores the sign, so the bytes 0x00 and 0x80 give -32768.
     */
    private fun sample(data: ByteArray, index: Int): Int {
        val offset = index shl 1
        return ((data[offset].toInt() and 0xff) or (data[offset + 1].toInt() shl 8)).toShort().toInt()
    }
}
