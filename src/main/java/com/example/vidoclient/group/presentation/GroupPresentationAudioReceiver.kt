/*
 * Plays a presentation's audio stream received over TCP. start() launches a daemon worker thread
 * that connects to host on cfg.port, sends an AUTH line with cfg.token, waits for an OK reply, and
 * then opens a 16 kHz mono AudioTrack. For each connection, a second reader thread fills a bounded
 * queue with fixed-size PCM frames while the worker drains it, resampling whenever cfg.rate
 * differs from 16 kHz. After a failure that is not a rejected handshake, the worker tears down the
 * socket, reader and track, then reconnects after a doubling backoff. stop() clears enabled and
 * closes the current socket, which unblocks both threads.
 */
package com.example.vidoclient.group.presentation

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.util.Log
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt
import kotlin.text.Charsets

class GroupPresentationAudioReceiver(
    private val host: String,
    private val cfg: GroupPresentationProtocol.Command,
    private val onStatus: (String) -> Unit,
) {
    /**
     * Shared by the worker and reader threads; clearing it ends both of their loops at their next
     * check.
     */
    @Volatile private var enabled = false
    /**
     * Published so that stop() can close the connection from another thread and unblock any
     * pending read.
     */
    @Volatile private var socket: Socket? = null
    /**
     * Holds the thread that owns the loop; a loop thread that no longer matches this field exits
     * at its next check.
     */
    @Volatile private var worker: Thread? = null

    fun start() {
        // Repeated calls are ignored while a loop is running; the loop clears enabled itself when
        // it ends, so start() works again afterwards. A loop that a later start() replaced stops
        // and leaves enabled alone.
        if (enabled) return
        enabled = true
        worker = Thread(::loop, "VIDO-GroupPresentation-Audio").apply {
            isDaemon = true
        }
        worker?.start()
    }

    fun stop() {
        enabled = false
        try { socket?.close() } catch (_: Exception) {}
        worker?.interrupt()
    }

    private fun loop() {
        // The delay between reconnect attempts doubles after each failure and is capped at 2000
        // ms: 350, 700, 1400, 2000.
        var backoff = 350L
        while (enabled && worker === Thread.currentThread()) {
            var track: AudioTrack? = null
            var client: Socket? = null
            var reader: Thread? = null
            try {
                onStatus("Đang kết nối âm thanh trình bày")
                val s = Socket()
                socket = s
                client = s
                s.tcpNoDelay = true
                // Connecting gives up after 4000 ms. Every later read waits at most 1500 ms, so a
                // silent relay raises a timeout and leads to a reconnect.
                s.connect(InetSocketAddress(host, cfg.port), 4000)
                s.soTimeout = 1500
                val input = BufferedInputStream(s.getInputStream(), 32 * 1024)
                val output = s.getOutputStream()
                output.write("AUTH ${cfg.token}\n".toByteArray(Charsets.US_ASCII))
                output.flush()
                // The relay answers with a single short line, "OK" when the token is accepted.
                val line = ByteArrayOutputStream()
                // The reply is read one byte at a time, up to 32 bytes. A newline ends it without
                // being stored, so "OK\n" compares as "OK".
                while (line.size() < 32) {
                    val c = input.read()
                    if (c < 0) throw EOFException("Audio handshake EOF")
                    if (c == 10) break
                    line.write(c)
                }
                // SecurityException is handled below by leaving the retry loop, so a refused token
                // is not retried.
                if (line.toString("US-ASCII") != "OK") throw SecurityException("Không được phép nghe trình bày")

                val outRate = 16_000
                // Each input frame holds cfg.chunk 16-bit samples: a chunk of 320 gives 640 bytes.
                val inBytes = cfg.chunk * 2
                // This is the sample count the same duration covers at 16 kHz, with a floor of 1:
                // chunk 320 at rate 8000 gives 640.
                val outSamples = maxOf(1, ((cfg.chunk.toDouble() * outRate) / cfg.rate).roundToInt())
                val minBuffer = AudioTrack.getMinBufferSize(
                    outRate,
                    AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                )
                if (minBuffer <= 0) throw IllegalStateException("Thiết bị không hỗ trợ loa PCM")
                track = AudioTrack.Builder()
                    .setAudioAttributes(AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build())
                    .setAudioFormat(AudioFormat.Builder()
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(outRate)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                        .build())
                    .setTransferMode(AudioTrack.MODE_STREAM)
                    .setBufferSizeInBytes(maxOf(minBuffer, outSamples * 2 * 8))
                    .build()
                if (track.state != AudioTrack.STATE_INITIALIZED) throw IllegalStateException("Không khởi tạo được AudioTrack")
                track.play()
                onStatus("")
                // The backoff resets only once playback is ready, so a drop after a good
                // connection retries quickly.
                backoff = 350L
                // The queue holds 10 frames, which is 200 ms at 320 samples per frame and 16 kHz.
                val audioQueue = ArrayBlockingQueue<ByteArray>(10)
                // Reads whole frames from the socket; when the queue is full the oldest frame is dropped.
                reader = Thread({
                    try {
                        // EOF, a read timeout or any other error ends the reader and closes s. The
                        // playback loop then sees client closed and the worker reconnects.
                        while (enabled && !s.isClosed) {
                            val frame = ByteArray(inBytes)
                            var read = 0
                            while (read < frame.size && enabled) {
                                val n = input.read(frame, read, frame.size - read)
                                if (n < 0) throw EOFException("Audio relay closed")
                                read += n
                            }
                            if (!enabled) break
                            // Dropping the oldest frame keeps queued audio bounded instead of
                            // falling further behind.
                            if (!audioQueue.offer(frame)) {
                                audioQueue.poll()
                                audioQueue.offer(frame)
                            }
                        }
                    } catch (_: SocketTimeoutException) {}
                    catch (_: Exception) {}
                    finally { try { s.close() } catch (_: Exception) {} }
                }, "VIDO-GroupPresentation-RX").also { it.isDaemon = true; it.start() }
                val player = track
                while (enabled && !client.isClosed) {
                    // Silence is played when no frame arrived in time.
                    val frame = audioQueue.poll(150, TimeUnit.MILLISECONDS) ?: ByteArray(inBytes)
                    // When the rates match, outSamples equals cfg.chunk, so the frame is played
                    // unchanged.
                    val pcm = if (cfg.rate == outRate) frame else resample(frame, cfg.chunk, outSamples)
                    var off = 0
                    while (off < pcm.size && enabled) {
                        // WRITE_BLOCKING waits for buffer space, which paces this loop at playback
                        // speed. A partial write is continued from off.
                        val n = player.write(pcm, off, pcm.size - off, AudioTrack.WRITE_BLOCKING)
                        if (n <= 0) throw IllegalStateException("AudioTrack.write=$n")
                        off += n
                    }
                }
            } catch (e: SecurityException) {
                // The status is reported only while enabled, so stop() produces no message.
                // Breaking here ends all reconnect attempts.
                if (enabled) onStatus(e.message ?: "Không được nghe trình bày")
                break
            } catch (e: Exception) {
                // Any other error, including a socket closed by stop(), arrives here and leads to
                // a retry.
                if (enabled) onStatus("Đang kết nối lại âm thanh trình bày")
                Log.d("VIDO_GROUP_PRESENT", "Audio connection: ${e.message}")
            } finally {
                try { client?.close() } catch (_: Exception) {}
                // The field is cleared only when it still refers to this connection.
                if (socket === client) socket = null
                // The reader is unblocked mainly by closing client above; the interrupt covers the
                // case where it is not blocked on a read.
                reader?.interrupt()
                try { track?.stop() } catch (_: Exception) {}
                try { track?.release() } catch (_: Exception) {}
            }
            if (!enabled) break
            // An interrupt from stop() during the backoff sleep ends the loop.
            try { Thread.sleep(backoff) } catch (_: InterruptedException) { break }
            backoff = (backoff * 2L).coerceAtMost(2_000L)
        }
        if (worker === Thread.currentThread()) enabled = false
    }

    // Linear interpolation of 16-bit little-endian mono PCM from nSrc to nDst samples.
    private fun resample(src: ByteArray, nSrc: Int, nDst: Int): ByteArray {
        val out = ByteArray(nDst * 2)
        for (i in 0 until nDst) {
            // The mapping sends endpoints to endpoints: with nSrc 320 and nDst 640, i = 639 gives
            // pos = 319.
            val pos = if (nDst == 1) 0.0 else i.toDouble() * (nSrc - 1) / (nDst - 1)
            val lo = pos.toInt().coerceIn(0, nSrc - 1)
            // hi is clamped, so the last source sample interpolates with itself.
            val hi = (lo + 1).coerceAtMost(nSrc - 1)
            val v = (sampleAt(src, lo) * (1.0 - (pos - lo)) + sampleAt(src, hi) * (pos - lo))
                .roundToInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            // The low byte is written first (little-endian); shr 8 keeps the sign in the high
            // byte.
            out[i * 2] = (v and 0xFF).toByte(); out[i * 2 + 1] = (v shr 8).toByte()
        }
        return out
    }

    /**
     * Builds the little-endian pair and sign-extends it through Short: bytes 0xFF, 0xFF give -1.
     */
    private fun sampleAt(src: ByteArray, i: Int): Int =
        ((src[i * 2].toInt() and 0xFF) or (src[i * 2 + 1].toInt() shl 8)).toShort().toInt()
}
