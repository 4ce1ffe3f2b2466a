/*
 * Streams 16-bit mono PCM between this device and a teacher machine over TCP in one of two
 * sessions. Listen mode plays frames received on one port. Talk mode records boosted microphone
 * frames and plays incoming frames on another port. Each start call first stops any previous
 * session under the object's lock, snapshots the rate and chunk size, and launches a daemon thread
 * that owns that session's socket, AudioTrack and AudioRecord. Shared fields are cleaned only by
 * stop or by the thread recorded in sessionThread, so a superseded thread that ends late leaves a
 * newer session's resources alone.
 */
package com.example.vidoclient.talk_listen

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.AutomaticGainControl
import android.media.audiofx.NoiseSuppressor
import androidx.core.content.ContextCompat
import java.io.BufferedInputStream
import java.net.Socket
import kotlin.concurrent.thread
import kotlin.text.Charsets

/**
 * Audio-only client: listens to or talks with the teacher machine over TCP.
 */
class TeachingAudioClient(
    private val context: Context,
    private val onStatus: (String) -> Unit = {}
) {
    // updateAudioConfig accepts only 8000 or 16000 Hz and 160 or 320 samples per chunk; the
    // defaults give 640-byte frames, which is 20 ms of audio at 16000 Hz.
    companion object {
        private const val PRESENT_PORT = 8999
        private const val TALK_PORT = 8989

        private const val DEFAULT_SAMPLE_RATE = 16000
        private const val DEFAULT_CHUNK_SAMPLES = 320

        private val VALID_SAMPLE_RATES = setOf(8000, 16000)
        private val VALID_CHUNKS = setOf(160, 320)

        // Tăng âm lượng micro trước khi gửi lên PC.
        internal const val MIC_GAIN = 2.2f

        // Boost mic nội bộ trước khi gửi lên PC.
        // Dùng little-endian 16-bit PCM.
        internal fun applyMicGainInPlace(frame: ByteArray, length: Int, gain: Float) {
            // Walks whole sample pairs up to length, and an odd trailing byte is left untouched.
            // Example: bytes 0x10,0x27 read as 10000, times 2.2 is 22000, written back as
            // 0xF0,0x55.
            var i = 0
            while (i + 1 < length) {
                var sample = (frame[i].toInt() and 0xFF) or (frame[i + 1].toInt() shl 8)
                // Bytes are assembled unsigned, so values above 32767 are negative samples:
                // 0x00,0x80 reads as 32768 and becomes -32768.
                if (sample > 32767) sample -= 65536

                // toInt truncates toward zero; clamping keeps a loud sample such as 20000, which
                // becomes 44000, at 32767 instead of wrapping to a negative value.
                var boosted = (sample * gain).toInt()
                if (boosted > 32767) boosted = 32767
                if (boosted < -32768) boosted = -32768

                frame[i] = (boosted and 0xFF).toByte()
                frame[i + 1] = ((boosted shr 8) and 0xFF).toByte()
                i += 2
            }
        }
    }

    // Cleared by stop and by the talk receive thread; the loops and readExact check it, and
    // closing the socket unblocks a read that is already waiting.
    @Volatile private var running = false
    // The thread of the latest session; an older one, still ending, leaves the shared fields alone.
    @Volatile private var sessionThread: Thread? = null
    // Set by the session thread after connecting; stop closes it from the caller's thread to break
    // a blocking read.
    @Volatile private var socket: Socket? = null
    // Read once per start call, so a change only affects the next session.
    @Volatile private var sampleRate: Int = DEFAULT_SAMPLE_RATE
    @Volatile private var chunkSamples: Int = DEFAULT_CHUNK_SAMPLES

    // Created by the session thread and released only through internalCleanup.
    private var audioTrack: AudioTrack? = null
    private var audioRecord: AudioRecord? = null

    // AUDIO EFFECTS: bật hỗ trợ nếu máy có
    private var automaticGainControl: AutomaticGainControl? = null
    private var echoCanceler: AcousticEchoCanceler? = null
    private var noiseSuppressor: NoiseSuppressor? = null

    private val audioManager: AudioManager by lazy {
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    // Values outside the valid sets are rejected without touching the running session; an accepted
    // change stops any session, so the caller must start listening or talking again.
    @Synchronized
    fun updateAudioConfig(chunk: Int, rate: Int): Boolean {
        if (chunk !in VALID_CHUNKS) {
            onStatus("CHUNK không hợp lệ: $chunk")
            return false
        }

        if (rate !in VALID_SAMPLE_RATES) {
            onStatus("RATE không hợp lệ: $rate")
            return false
        }

        stop()
        chunkSamples = chunk
        sampleRate = rate
        onStatus("Đã cập nhật âm thanh: CHUNK=$chunkSamples, RATE=$sampleRate")
        return true
    }

    // A blank IP returns after stop has already ended the old session. Connecting, playback setup
    // and reading all happen on the new thread, so failures reach the caller through onStatus, not
    // as exceptions from this call.
    @Synchronized
    fun startListen(teacherIp: String) {
        stop()

        val ip = teacherIp.trim()
        if (ip.isBlank()) {
            onStatus("Thiếu IP máy giáo viên")
            return
        }

        val activeSampleRate = sampleRate
        val activeChunkSamples = chunkSamples
        // Two bytes per mono 16-bit sample: 320 samples make a 640-byte frame.
        val activeFrameBytes = activeChunkSamples * 2
        running = true
        sessionThread = thread(isDaemon = true, name = "vido_teaching_listen") {
            try {
                configureVoiceMode()
                val s = Socket(ip, PRESENT_PORT)
                s.tcpNoDelay = true
                socket = s

                // Announces the listening role on the connection before any audio is read.
                s.getOutputStream().write("LISTEN\n".toByteArray(Charsets.US_ASCII))
                s.getOutputStream().flush()

                val input = BufferedInputStream(s.getInputStream())
                val track = createAudioTrack(activeSampleRate, activeChunkSamples)
                audioTrack = track
                track.play()
                onStatus("Đang nghe giảng dạy")

                val frame = ByteArray(activeFrameBytes)
                // Ends when stop clears running, the socket closes, or the stream ends or stops
                // short of a full frame.
                while (running && !s.isClosed && readExact(input, frame)) {
                    val stereoFrame = monoToStereo(frame)
                    track.write(stereoFrame, 0, stereoFrame.size)
                }
            } catch (e: Exception) {
                // After stop, running is false, so the exception from the closed socket is not
                // reported.
                if (running) onStatus("Lỗi nghe giảng dạy: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // Only the thread still recorded as the session cleans up; otherwise an older
                // thread ending after a restart would release the new session's track and socket.
                synchronized(this@TeachingAudioClient) { if (sessionThread === Thread.currentThread()) internalCleanup() }
            }
        }
    }

    @Synchronized
    fun startTalk(teacherIp: String) {
        stop()

        val ip = teacherIp.trim()
        if (ip.isBlank()) {
            onStatus("Thiếu IP máy giáo viên")
            return
        }

        val activeSampleRate = sampleRate
        val activeChunkSamples = chunkSamples
        val activeFrameBytes = activeChunkSamples * 2
        running = true
        sessionThread = thread(isDaemon = true, name = "vido_teaching_talk") {
            try {
                configureVoiceMode()
                val s = Socket(ip, TALK_PORT)
                s.tcpNoDelay = true
                socket = s

                val output = s.getOutputStream()
                val input = BufferedInputStream(s.getInputStream())
                output.write("CLIENT\n".toByteArray(Charsets.US_ASCII))
                output.flush()

                val record = createAudioRecord(activeSampleRate, activeFrameBytes)
                audioRecord = record
                enableAudioEffects(record)
                val track = createAudioTrack(activeSampleRate, activeChunkSamples)
                audioTrack = track
                record.startRecording()
                track.play()
                onStatus("Đang nói trong chế độ giảng dạy")

                // record.read blocks, so playback of incoming audio runs on its own thread. When
                // it ends for any reason it clears running (unless a newer session runs) and
                // closes the socket, which also ends the send loop.
                val session = Thread.currentThread()
                val recvThread = thread(isDaemon = true, name = "vido_teaching_talk_recv") {
                    val recvFrame = ByteArray(activeFrameBytes)
                    try {
                        while (running && !s.isClosed && readExact(input, recvFrame)) {
                            val stereoFrame = monoToStereo(recvFrame)
                            track.write(stereoFrame, 0, stereoFrame.size)
                        }
                    } catch (_: Exception) {
                    } finally {
                        // Compares against the session thread captured above, because this receive
                        // thread is never stored in sessionThread.
                        synchronized(this@TeachingAudioClient) { if (sessionThread === session) running = false }
                        try { s.close() } catch (_: Exception) {}
                    }
                }

                val sendFrame = ByteArray(activeFrameBytes)
                while (running && !s.isClosed) {
                    // Blocks until the frame is filled; a smaller count is sent as is, and zero or
                    // a negative error code sends nothing.
                    val n = record.read(sendFrame, 0, sendFrame.size, AudioRecord.READ_BLOCKING)
                    if (n > 0) {
                        // Gain is applied only to the n bytes actually read.
                        applyMicGainInPlace(sendFrame, n, MIC_GAIN)
                        output.write(sendFrame, 0, n)
                    }
                }

                // Gives the receive thread up to 300 ms to finish before cleanup releases the
                // shared track; the join returns after that even if the thread is still running.
                try { recvThread.join(300) } catch (_: Exception) {}
            } catch (e: Exception) {
                if (running) onStatus("Lỗi nói giảng dạy: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                synchronized(this@TeachingAudioClient) { if (sessionThread === Thread.currentThread()) internalCleanup() }
            }
        }
    }

    // Can be called with no session. Cleanup runs here on the caller's thread and again in the
    // session thread's finally block; the fields are already null by then, so the second pass
    // releases nothing.
    @Synchronized
    fun stop() {
        running = false
        try { socket?.close() } catch (_: Exception) {}
        socket = null
        internalCleanup()
    }

    // Copies each two-byte sample to both left and right, doubling the size: a 640-byte mono frame
    // becomes 1280 bytes.
    private fun monoToStereo(mono: ByteArray): ByteArray {
        val stereo = ByteArray(mono.size * 2)
        var mi = 0
        var si = 0
        while (mi + 1 < mono.size) {
            val lo = mono[mi]
            val hi = mono[mi + 1]
            stereo[si] = lo
            stereo[si + 1] = hi
            stereo[si + 2] = lo
            stereo[si + 3] = hi
            mi += 2
            si += 4
        }
        return stereo
    }

    private fun createAudioTrack(sampleRate: Int, chunkSamples: Int): AudioTrack {
        // Four bytes per stereo sample. The buffer holds at least four frames: 320 samples give
        // 1280-byte frames and a 5120-byte floor, or the platform minimum if that is larger.
        val stereoFrameBytes = chunkSamples * 4
        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO)
            .build()

        val minBuffer = AudioTrack.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // A nonpositive result means the platform rejects this rate and layout; the exception is
        // caught and reported by the session thread.
        if (minBuffer <= 0) throw IllegalStateException("Thiết bị không hỗ trợ phát audio stereo $sampleRate Hz")

        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(minBuffer, stereoFrameBytes * 4))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    // Throws before building anything if RECORD_AUDIO is not granted; the talk session catches it
    // and reports the message.
    private fun createAudioRecord(sampleRate: Int, frameBytes: Int): AudioRecord {
        val hasPermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED

        if (!hasPermission) {
            throw SecurityException("Chưa cấp quyền micro RECORD_AUDIO")
        }

        val format = AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
            .setChannelMask(AudioFormat.CHANNEL_IN_MONO)
            .build()

        val minBuffer = AudioRecord.getMinBufferSize(
            sampleRate,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        if (minBuffer <= 0) throw IllegalStateException("Thiết bị không hỗ trợ thu audio $sampleRate Hz")

        return AudioRecord.Builder()
            .setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION)
            .setAudioFormat(format)
            .setBufferSizeInBytes(maxOf(minBuffer, frameBytes * 4))
            .build()
    }

    // Each effect is tried on its own, so one that is missing or fails leaves the others enabled;
    // the created instances are kept so internalCleanup can release them.
    private fun enableAudioEffects(record: AudioRecord) {
        try {
            if (AutomaticGainControl.isAvailable()) {
                automaticGainControl = AutomaticGainControl.create(record.audioSessionId)
                automaticGainControl?.setEnabled(true)
            }
        } catch (_: Exception) {}
        try {
            if (AcousticEchoCanceler.isAvailable()) {
                echoCanceler = AcousticEchoCanceler.create(record.audioSessionId)
                echoCanceler?.setEnabled(true)
            }
        } catch (_: Exception) {}
        try {
            if (NoiseSuppressor.isAvailable()) {
                noiseSuppressor = NoiseSuppressor.create(record.audioSessionId)
                noiseSuppressor?.setEnabled(true)
            }
        } catch (_: Exception) {}
    }

    // Runs at the start of each session; failures are ignored and the session continues.
    private fun configureVoiceMode() {
        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
        } catch (_: Exception) {}
    }

    // Returns the mode to normal while leaving the speakerphone on.
    private fun restoreAudioMode() {
        try {
            audioManager.isSpeakerphoneOn = true
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }

    // Loops because a stream read can return fewer bytes than asked. Returns false at end of
    // stream, and also when running is cleared partway, since offset then stays short of the
    // buffer size.
    private fun readExact(input: BufferedInputStream, buffer: ByteArray): Boolean {
        var offset = 0
        while (running && offset < buffer.size) {
            val n = input.read(buffer, offset, buffer.size - offset)
            if (n < 0) return false
            offset += n
        }
        return offset == buffer.size
    }

    // Releases the effects before the recorder they attach to, then the track, then the socket,
    // and restores the audio mode. Each step catches its own exception, so one failure does not
    // skip the rest. Every caller holds the object's lock.
    private fun internalCleanup() {
        try { automaticGainControl?.release() } catch (_: Exception) {}
        automaticGainControl = null
        try { echoCanceler?.release() } catch (_: Exception) {}
        echoCanceler = null
        try { noiseSuppressor?.release() } catch (_: Exception) {}
        noiseSuppressor = null
        try { audioRecord?.stop() } catch (_: Exception) {}
        try { audioRecord?.release() } catch (_: Exception) {}
        audioRecord = null

        // Pausing and flushing before release discards queued audio instead of letting it play
        // out.
        try { audioTrack?.pause() } catch (_: Exception) {}
        try { audioTrack?.flush() } catch (_: Exception) {}
        try { audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null

        try { socket?.close() } catch (_: Exception) {}
        socket = null
        restoreAudioMode()
    }
}
