/*
 * Runs one Opus audio receiver at a time. A prepare thread opens a UDP socket, an Opus MediaCodec
 * decoder and a streaming AudioTrack, then starts three worker threads. The receive thread filters
 * datagrams by sender, header and RTP sequence and pushes frames into a bounded queue. The decode
 * thread takes fresh frames, feeds the codec and writes its PCM to the track, while the heartbeat
 * thread reports status once a second through the reporter callback. The shared running flag ends
 * every loop once any thread or stop() clears it, and the synchronized object-level prepare and
 * stop swap the single current receiver.
 */
package com.example.vidoclient.broadcast.audiobroadcast

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaFormat
import android.os.SystemClock
import android.util.Log

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * Receives raw RTP/UDP Opus, decodes it with MediaCodec and writes PCM into AudioTrack.
 */
object OpusAudioSessionManager {
    private const val TAG = "VIDO_OPUS_AUDIO"

    /**
     * Owns one session's socket, codec, track and threads. reporter is a var so prepare can rebind
     * it to a new caller without restarting the session.
     */
    private class Receiver(
        private val config: OpusAudioProtocol.Command.Prepare,
        var reporter: (String, String, Int, Int, String) -> Unit
    ) {
        /**
         * at is the elapsedRealtime when the packet was parsed; decodeLoop uses it to drop frames
         * that waited more than 140 ms in the queue.
         */
        data class Frame(
            val sequence: Int,
            val payload: ByteArray,
            val at: Long
        )

        val sessionId: String = config.sessionId
        /**
         * Set only after the socket, codec and track are all ready, and cleared by stop() or when
         * a worker loop ends; every worker loop polls it.
         */
        val running = AtomicBoolean(false)
        /**
         * Set by stop() so that a prepare thread still doing setup gives up instead of starting
         * playback for a receiver that was already stopped.
         */
        private val cancelled = AtomicBoolean(false)
        private val startedAtMs = SystemClock.elapsedRealtime()
        /**
         * The session id is read as hex, two characters per byte; parsePacket compares 16 of these
         * bytes against bytes 4 to 19 of each datagram, so a 32-character id fills that field.
         */
        private val expectedSidBytes = sessionId.chunked(2)
            .map { it.toInt(16).toByte() }
            .toByteArray()

        @Volatile private var udp: DatagramSocket? = null
        @Volatile private var codec: MediaCodec? = null
        @Volatile private var track: AudioTrack? = null
        /**
         * These counters and timestamps each have a single writer thread (receive or decode) and
         * are read by heartbeat, report and prepare on other threads, hence volatile.
         */
        @Volatile private var packetsReceived = 0
        @Volatile private var decodedFrames = 0
        @Volatile private var lastPacketAtMs = 0L
        /**
         * -1 means no packet has been accepted yet, so the first packet's sequence is taken as is.
         */
        @Volatile private var lastSequence = -1

        private var receiveThread: Thread? = null
        private var decodeThread: Thread? = null
        private var heartbeatThread: Thread? = null
        /**
         * Holds at most 8 frames, about 160 ms of audio at 20 ms per frame; receiveLoop drops the
         * oldest frame when it is full, which bounds latency.
         */
        private val frames = ArrayBlockingQueue<Frame>(8)

        /**
         * Measures silence from the last accepted packet, or from creation if none has arrived;
         * prepare treats more than 1.8 s as stalled and rebuilds the receiver even for the same
         * session.
         */
        fun isStalled(): Boolean {
            val last = if (lastPacketAtMs != 0L) lastPacketAtMs else startedAtMs
            return SystemClock.elapsedRealtime() - last > 1_800L
        }

        /**
         * detail is cut to 160 characters; a throwing callback is only logged, so it never kills
         * the worker thread that reported.
         */
        fun report(status: String, detail: String) {
            runCatching { reporter(sessionId, status, packetsReceived, decodedFrames, detail.take(160)) }
                .onFailure { Log.w(TAG, "Status callback failed", it) }
        }

        /**
         * All setup runs on its own thread because name lookup, bind and codec creation can block.
         * Any failure reports ERROR and calls stop() to release whatever was already created.
         */
        fun start() {
            thread(name = "VidoOpusPrepare", start = true) {
                try {
                    if (cancelled.get()) return@thread
                    val teacherAddress = InetAddress.getByName(config.teacherIp)
                    // Created unbound so reuseAddress takes effect before bind.
                    // Stored before bind, so stop() closes it when the bind fails.
                    val socket = DatagramSocket(null).also { udp = it }.apply {
                        reuseAddress = true
                        bind(InetSocketAddress("0.0.0.0", config.udpPort))
                        // The 400 ms timeout lets receiveLoop wake and recheck running even when
                        // no datagrams arrive.
                        soTimeout = 400
                        receiveBufferSize = 128 * 1024
                    }

                    val decoder = MediaCodec.createDecoderByType("audio/opus")
                    codec = decoder
                    val format = MediaFormat.createAudioFormat("audio/opus", 48_000, 1).apply {
                        setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 2_048)
                    }
                    // csd-0 is the 19-byte OpusHead identification header built by opusHead().
                    format.setByteBuffer("csd-0", opusHead())
                    // For Opus, MediaCodec takes csd-1 as the codec delay and csd-2 as the seek
                    // pre-roll, both in nanoseconds: here 0 and 80 ms.
                    format.setByteBuffer("csd-1", longCsd(0L))
                    format.setByteBuffer("csd-2", longCsd(80_000_000L))
                    decoder.configure(format, null, null, 0)
                    decoder.start()

                    val minBuffer = AudioTrack.getMinBufferSize(
                        48_000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT
                    )
                    // getMinBufferSize returns a negative error code when the format is
                    // unsupported, so anything not positive aborts setup.
                    check(minBuffer > 0) { "AudioTrack.getMinBufferSize=$minBuffer" }
                    val audio = AudioTrack.Builder()
                        .setAudioAttributes(
                            AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                .build()
                        )
                        .setAudioFormat(
                            AudioFormat.Builder()
                                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                .setSampleRate(48_000)
                                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                .build()
                        )
                        .setTransferMode(AudioTrack.MODE_STREAM)
                        .setBufferSizeInBytes(maxOf(minBuffer, 5_760))
                        .build()
                    track = audio
                    check(audio.state == AudioTrack.STATE_INITIALIZED) { "AudioTrack chưa sẵn sàng" }
                    // stop() may have run during setup; calling it again here releases the codec
                    // and track that were stored after that earlier call.
                    if (cancelled.get()) {
                        stop()
                        return@thread
                    }
                    audio.play()

                    // running is set before the workers start, because each loop exits at once if
                    // it reads false.
                    running.set(true)
                    report("READY", "UDP ${config.udpPort} và Opus decoder sẵn sàng")
                    decodeThread = thread(name = "VidoOpusDecode") { decodeLoop() }
                    heartbeatThread = thread(name = "VidoOpusHealth") { heartbeat() }
                    receiveThread = thread(name = "VidoOpusReceive") { receiveLoop(socket, teacherAddress) }
                } catch (e: Exception) {
                    Log.e(TAG, "PREPARE failed", e)
                    report("ERROR", "Không khởi động được Opus: ${e.message.orEmpty()}")
                    stop()
                }
            }
        }

        private fun receiveLoop(socket: DatagramSocket, teacher: InetAddress) {
            val buffer = ByteArray(1_600)
            try {
                while (running.get()) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                    } catch (_: SocketTimeoutException) {
                        continue
                    }
                    // Only datagrams from the resolved teacher address are accepted; the source
                    // port is not checked.
                    if (packet.address != teacher) continue

                    val frame = parsePacket(packet.data, packet.length) ?: continue
                    if (lastSequence >= 0) {
                        // The 16-bit difference handles wraparound: last 65535 and new 0 give
                        // delta 1 and are accepted, while last 100 and new 99 give 65535, so the
                        // late packet is dropped, as is a duplicate with delta 0.
                        val delta = (frame.sequence - lastSequence) and 0xffff
                        if (delta == 0 || delta > 32_768) continue
                    }
                    lastSequence = frame.sequence
                    packetsReceived++
                    lastPacketAtMs = SystemClock.elapsedRealtime()

                    // There is a single producer, so after the oldest frame is polled the second
                    // offer finds room.
                    if (!frames.offer(frame)) {
                        frames.poll()
                        frames.offer(frame)
                    }
                }
            } catch (e: Exception) {
                // When stop() closes the socket, receive throws, but running is already false, so
                // a deliberate stop reports no RETRY.
                if (running.get()) {
                    Log.e(TAG, "UDP receive failed", e)
                    report("RETRY", "Socket UDP lỗi: ${e.message.orEmpty()}")
                }
            } finally {
                // Clearing running on any exit also ends the decode and heartbeat loops.
                running.set(false)
            }
        }

        // Packet layout: "VOA1" magic, 16-byte session id, then an RTP packet carrying Opus.
        private fun parsePacket(bytes: ByteArray, size: Int): Frame? {
            // 33 is the 20-byte prefix plus the 12-byte fixed RTP header plus at least one payload
            // byte.
            if (size < 33) return null
            if (bytes[0] != 'V'.code.toByte() ||
                bytes[1] != 'O'.code.toByte() ||
                bytes[2] != 'A'.code.toByte() ||
                bytes[3] != '1'.code.toByte()
            ) return null

            for (index in 0 until 16) {
                if (bytes[4 + index] != expectedSidBytes[index]) return null
            }

            val rtpOffset = 20
            // The top two bits must be RTP version 2; the payload type must be 111 once the marker
            // bit is masked off.
            if ((bytes[rtpOffset].toInt() and 0xC0) != 0x80) return null
            if ((bytes[rtpOffset + 1].toInt() and 0x7F) != 111) return null

            // The low four bits are the CSRC count; each CSRC adds 4 bytes after the fixed header,
            // so a count of 2 puts the payload at byte 40.
            var payloadOffset = rtpOffset + 12 + ((bytes[rtpOffset].toInt() and 0x0F) * 4)
            if (payloadOffset >= size) return null

            if ((bytes[rtpOffset].toInt() and 0x10) != 0) {
                if (payloadOffset + 4 > size) return null
                // The extension length in bytes 2 and 3 of the extension header counts 32-bit
                // words, not including the 4-byte header itself.
                val extensionWords =
                    ((bytes[payloadOffset + 2].toInt() and 0xFF) shl 8) or
                        (bytes[payloadOffset + 3].toInt() and 0xFF)
                payloadOffset += 4 + extensionWords * 4
                if (payloadOffset >= size) return null
            }

            var payloadEnd = size
            if ((bytes[rtpOffset].toInt() and 0x20) != 0) {
                // With the padding bit set, the last byte gives the padding length, which must lie
                // between 1 and the bytes after the header.
                val paddingBytes = bytes[size - 1].toInt() and 0xFF
                if (paddingBytes < 1 || paddingBytes > size - payloadOffset) return null
                payloadEnd -= paddingBytes
            }

            if (payloadEnd <= payloadOffset) return null
            val sequence =
                ((bytes[rtpOffset + 2].toInt() and 0xFF) shl 8) or
                    (bytes[rtpOffset + 3].toInt() and 0xFF)
            return Frame(
                sequence = sequence,
                payload = bytes.copyOfRange(payloadOffset, payloadEnd),
                at = SystemClock.elapsedRealtime()
            )
        }

        /**
         * Returns at once if setup never stored a codec or track. Presentation time is synthesized
         * locally, not taken from the RTP timestamp.
         */
        private fun decodeLoop() {
            val audioDecoder = codec ?: return
            val audioTrack = track ?: return
            val info = MediaCodec.BufferInfo()
            var presentationTimeUs = 0L
            try {
                while (running.get()) {
                    val frame = frames.poll(50, TimeUnit.MILLISECONDS) ?: continue
                    // Frames older than 140 ms are skipped so playback stays near live.
                    if (SystemClock.elapsedRealtime() - frame.at > 140) continue

                    val inputIndex = audioDecoder.dequeueInputBuffer(5_000L)
                    if (inputIndex >= 0) {
                        val inputBuffer = audioDecoder.getInputBuffer(inputIndex)
                        if (inputBuffer != null && inputBuffer.capacity() >= frame.payload.size) {
                            inputBuffer.clear()
                            inputBuffer.put(frame.payload)
                            audioDecoder.queueInputBuffer(
                                inputIndex,
                                0,
                                frame.payload.size,
                                presentationTimeUs,
                                0
                            )
                            // Each packet is assumed to carry 20 ms, so the timestamp advances by
                            // 20,000 µs per queued frame.
                            presentationTimeUs += 20_000L
                            drain(audioDecoder, audioTrack, info)
                        } else {
                            // An input slot too small for the payload is handed back empty, so the
                            // frame is dropped without keeping the buffer index.
                            audioDecoder.queueInputBuffer(inputIndex, 0, 0, presentationTimeUs, 0)
                        }
                    }
                }
            } catch (e: Exception) {
                if (running.get()) {
                    Log.e(TAG, "Opus decoding failed", e)
                    report("ERROR", "Giải mã/AudioTrack lỗi: ${e.message.orEmpty()}")
                }
                running.set(false)
                // Closing the socket makes a blocked receive throw, so the receive loop ends too.
                runCatching { udp?.close() }
            }
        }

        /**
         * Pulls every ready output buffer without waiting and writes its PCM to the track,
         * blocking until the track takes it; it returns when the codec has no more output or a
         * negative status other than a format change arrives.
         */
        private fun drain(
            audioDecoder: MediaCodec,
            audioTrack: AudioTrack,
            info: MediaCodec.BufferInfo
        ) {
            while (running.get()) {
                when (val outputIndex = audioDecoder.dequeueOutputBuffer(info, 0L)) {
                    MediaCodec.INFO_TRY_AGAIN_LATER -> return
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        Log.d(TAG, "Output format changed: ${audioDecoder.outputFormat}")
                    }
                    else -> {
                        if (outputIndex >= 0) {
                            val outputBuffer = audioDecoder.getOutputBuffer(outputIndex)
                            if (outputBuffer != null && info.size > 0) {
                                outputBuffer.position(info.offset)
                                outputBuffer.limit(info.offset + info.size)
                                val pcm = ByteArray(info.size)
                                outputBuffer.get(pcm)
                                var written = 0
                                while (written < pcm.size && running.get()) {
                                    val result = audioTrack.write(
                                        pcm,
                                        written,
                                        pcm.size - written,
                                        AudioTrack.WRITE_BLOCKING
                                    )
                                    if (result <= 0) break
                                    written += result
                                }
                                // Only fully written buffers count as decoded frames; a write
                                // result of zero or below drops the rest of that buffer.
                                if (written == pcm.size) decodedFrames++
                            }
                            audioDecoder.releaseOutputBuffer(outputIndex, false)
                        } else {
                            return
                        }
                    }
                }
            }
        }

        /**
         * Reports once a second: PLAYING needs received packets, decoded frames and an advancing
         * playback head; otherwise RETRY after 2 s from start, or READY before that.
         */
        private fun heartbeat() {
            try {
                while (running.get()) {
                    Thread.sleep(1_000)
                    if (!running.get()) break

                    val now = SystemClock.elapsedRealtime()
                    val playbackHead = runCatching { track?.playbackHeadPosition ?: 0 }.getOrDefault(0)

                    when {
                        packetsReceived > 0 && decodedFrames > 0 && playbackHead > 0 ->
                            report("PLAYING", "AudioTrack phát $decodedFrames frame")
                        now - startedAtMs > 2_000 ->
                            report("RETRY", "Chưa nhận/giải mã được âm thanh")
                        else ->
                            report("READY", "Chờ gói Opus đầu tiên")
                    }

                    // A gap of more than 2 s since the last packet adds a second RETRY report in
                    // the same tick.
                    if (lastPacketAtMs != 0L && now - lastPacketAtMs > 2_000) {
                        report("RETRY", "Không có gói RTP/Opus trong 2 giây")
                    }
                }
            } catch (_: InterruptedException) {
            }
        }

        /**
         * Can run from the prepare thread, from the object-level stop or prepare, or more than
         * once; each resource is nulled or wrapped in runCatching so repeat calls do not throw.
         */
        fun stop() {
            cancelled.set(true)
            running.set(false)
            udp?.close()
            udp = null
            frames.clear()
            receiveThread?.interrupt()
            decodeThread?.interrupt()
            heartbeatThread?.interrupt()

            // The decode thread holds the codec and track itself, so it is let finish first.
            if (decodeThread !== Thread.currentThread()) runCatching { decodeThread?.join(500) }
            val oldCodec = codec
            val oldTrack = track
            // References are cleared before release, so a late prepare thread finds null instead
            // of a released object.
            codec = null
            track = null

            runCatching { oldCodec?.stop() }
            runCatching { oldCodec?.release() }
            runCatching { oldTrack?.pause() }
            runCatching { oldTrack?.flush() }
            runCatching { oldTrack?.release() }
        }

        /**
         * 19 bytes: the magic, version 1, one channel, pre-skip 0, input rate 48,000, gain 0 and
         * mapping family 0, little-endian; flip readies it for reading.
         */
        private fun opusHead(): ByteBuffer {
            val bytes = ByteBuffer.allocate(19).order(ByteOrder.LITTLE_ENDIAN)
            bytes.put("OpusHead".toByteArray(Charsets.US_ASCII))
            bytes.put(1)
            bytes.put(1)
            bytes.putShort(0)
            bytes.putInt(48_000)
            bytes.putShort(0)
            bytes.put(0)
            bytes.flip()
            return bytes
        }

        private fun longCsd(value: Long): ByteBuffer {
            // MediaCodec reads these 64-bit values in native byte order.
            return ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).apply {
                putLong(value)
                flip()
            }
        }
    }

    /**
     * Read without the lock is possible, but prepare and stop replace it only under the object
     * lock.
     */
    @Volatile
    private var current: Receiver? = null

    /**
     * Reuses the running receiver when the session id matches and it is not stalled, only
     * rebinding the reporter; otherwise it stops the old receiver and starts a new one.
     */
    @Synchronized
    fun prepare(
        context: Context,
        command: OpusAudioProtocol.Command.Prepare,
        reporter: (String, String, Int, Int, String) -> Unit
    ) {
        val existing = current
        if (existing != null &&
            existing.sessionId == command.sessionId &&
            existing.running.get() &&
            !existing.isStalled()
        ) {
            existing.reporter = reporter
            existing.report("READY", "Đã mở bộ nhận UDP/Opus")
            return
        }

        // current is cleared before the old receiver stops, so a concurrent reader never sees a
        // receiver that is being torn down.
        current = null
        existing?.stop()
        current = Receiver(command, reporter).also { it.start() }
    }

    /**
     * A null sessionId stops whatever is current; otherwise only a matching session is stopped.
     */
    @Synchronized
    fun stop(sessionId: String? = null) {
        val existing = current ?: return
        if (sessionId != null && existing.sessionId != sessionId) return
        current = null
        existing.stop()
    }
}
