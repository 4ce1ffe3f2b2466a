/*
 * Streams captured screen frames as JPEG to one authenticated TCP viewer at a time. start binds a
 * listener on an OS-chosen port on all interfaces and launches a daemon accept thread. The capture
 * side feeds onFrame, which throttles to fps, encodes and stores only the newest frame under lock
 * with a rising revision, waking the sender. acceptLoop checks an "AUTH <token>" line, then writes
 * each new revision as a framed message and repeats the last one about once a second when nothing
 * new arrives. stop or a restart bumps generation and replaces server, so stale encodes are
 * dropped and the old thread exits.
 */
package com.example.vidoclient.group.screen

import android.graphics.Bitmap
import android.media.Image
import android.os.SystemClock
import android.util.Log
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.atomic.AtomicInteger

class GroupScreenSourcePublisher {
    /**
     * Guards latestFrame and latestFrameRevision, and is the monitor the sender waits on and
     * onFrame, seedFrameIfEmpty and stop notify.
     */
    private val lock = Object()
    @Volatile private var running = false
    /**
     * Bumped on every start and stop; onFrame captures it before encoding and discards the result
     * if it changed meanwhile.
     */
    @Volatile private var generation = 0L
    @Volatile private var server: ServerSocket? = null
    @Volatile private var peer: Socket? = null
    private var acceptor: Thread? = null

    @Volatile private var key: GroupScreenProtocol.Key? = null
    private var token: String = ""
    private var fps: Int = 12
    private var quality: Int = 55
    private var maxWidth: Int = 1280

    /**
     * Incremented per stored frame, so the sender can tell a new frame from the one it last wrote;
     * reset to 0 on start and stop.
     */
    private var latestFrameRevision = 0L
    private var latestFrame: Triple<ByteArray, Int, Int>? = null
    private var lastFrameMillis = 0L
    private val frameCounter = AtomicInteger(0)

    @Synchronized
    @Throws(IOException::class)
    fun start(command: GroupScreenProtocol.Command): Int {
        require(command.action == "source_start" && command.key != null)
        // A repeat start with the same key while running keeps the current session and just
        // reports its port.
        if (running && key == command.key) return server?.localPort
            ?: throw IllegalStateException("Source unavailable")
        stop()

        val acceptedServer = ServerSocket(
            0,
            2,
            InetAddress.getByName("0.0.0.0"),
        ).apply {
            // The 700 ms accept timeout lets acceptLoop wake and recheck running and server; the
            // timeout exception is swallowed there.
            soTimeout = 700
        }
        generation += 1
        token = command.token
        key = command.key
        fps = command.fps
        quality = command.quality
        maxWidth = command.maxWidth
        frameCounter.set(0)
        lastFrameMillis = 0L
        synchronized(lock) {
            latestFrame = null
            latestFrameRevision = 0L
        }
        // server is set before the thread starts, so acceptLoop's server === acceptedServer check
        // holds from its first pass.
        server = acceptedServer
        running = true
        acceptor = Thread({ acceptLoop(acceptedServer) }, "VIDO-GroupScreen-Source").apply {
            isDaemon = true
            start()
        }
        return acceptedServer.localPort
    }

    @Synchronized
    fun stop() {
        running = false
        generation += 1
        key = null
        try {
            peer?.close()
        } catch (_: Exception) {
        }
        try {
            server?.close()
        } catch (_: Exception) {
        }
        peer = null
        server = null
        synchronized(lock) {
            latestFrame = null
            latestFrameRevision = 0L
            // Wakes a sender blocked in lock.wait so it sees running false and closes its client.
            lock.notifyAll()
        }
    }

    fun currentKey(): GroupScreenProtocol.Key? = key

    /**
     * Stores the given JPEG only while running and only if no frame has been stored since the last
     * start or stop; it must be non-empty, at most 16 MiB, with sides in 1..8192.
     */
    fun seedFrameIfEmpty(jpeg: ByteArray, width: Int, height: Int): Boolean {
        synchronized(lock) {
            if (!running || latestFrame != null || jpeg.isEmpty() ||
                jpeg.size > 16_777_216 ||
                width !in 1..8192 ||
                height !in 1..8192
            ) {
                return false
            }
            latestFrame = Triple(jpeg, width, height)
            latestFrameRevision += 1
            lock.notifyAll()
            return true
        }
    }

    fun onFrame(image: Image, timestampMs: Long) {
        if (!running || key == null) return
        val sessionGeneration = generation
        // For fps 12 the interval is 1000 / 12 = 83 ms; above 1000 fps the quotient is 0 and is
        // raised to 1.
        val interval = maxOf(1L, 1000L / fps.toLong())
        // lastFrameMillis 0 marks no frame yet, so the first frame after start always passes.
        if (lastFrameMillis != 0L && timestampMs - lastFrameMillis < interval) return
        lastFrameMillis = timestampMs
        try {
            val encoded = encodeFrame(image, maxWidth, quality) ?: return
            if (encoded.first.isEmpty() ||
                encoded.first.size > 16_777_216
            ) {
                return
            }
            synchronized(lock) {
                // Rechecked under lock because stop or a restart may have run while the frame was
                // being encoded.
                if (!running || generation != sessionGeneration) return
                latestFrame = encoded
                latestFrameRevision += 1
                lock.notifyAll()
            }
        } catch (error: Exception) {
            Log.w("VIDO_GROUP_SCREEN", "Frame encode failed", error)
        }
    }

    private fun acceptLoop(acceptedServer: ServerSocket) {
        while (running && server === acceptedServer) {
            var client: Socket? = null
            try {
                client = acceptedServer.accept()
                if (!running) {
                    client.close()
                    return
                }
                client.tcpNoDelay = true
                client.soTimeout = 3_000
                val input = client.getInputStream()
                val header = ByteArrayOutputStream()
                // Reads the auth line byte by byte up to a newline, end of stream or 256 bytes; a
                // carriage return stays in the string and fails the comparison.
                while (header.size() < 256) {
                    val value = input.read()
                    if (value < 0 || value == '\n'.code) break
                    header.write(value)
                }
                val authorized = header.toString(Charsets.US_ASCII.name()) ==
                    "AUTH " + token
                if (!authorized) {
                    client.getOutputStream().write(
                        "NO\n".toByteArray(Charsets.US_ASCII),
                    )
                    // continue still runs finally, which closes the rejected client before the
                    // next accept.
                    continue
                }
                client.getOutputStream().write(
                    "OK\n".toByteArray(Charsets.US_ASCII),
                )
                client.getOutputStream().flush()
                // Published so stop can close this socket and unblock a pending write.
                peer = client
                client.soTimeout = 0
                val output = DataOutputStream(
                    BufferedOutputStream(client.getOutputStream(), 262_144),
                )
                var sentRevision = -1L
                var sentAt = 0L
                while (running && server === acceptedServer && !client.isClosed) {
                    val snapshot = synchronized(lock) {
                        // Waits in 250 ms slices, so stop or a replaced server is noticed even
                        // without a notify.
                        while (running && server === acceptedServer && latestFrame == null) {
                            lock.wait(250)
                        }
                        // A null result breaks the send loop, and finally closes the client.
                        if (!running || server !== acceptedServer) return@synchronized null
                        latestFrameRevision to latestFrame
                    } ?: break
                    val frame = snapshot.second ?: continue
                    val now = SystemClock.elapsedRealtime()
                    // Example: last sent at 10_000 and now 10_400 gives waitMs 600 before a resend
                    // is due.
                    val waitMs = 1_000L - (now - sentAt)
                    // Without a new frame, the last one is resent at most once a second.
                    if (snapshot.first == sentRevision && sentAt != 0L && waitMs > 0) {
                        // Revision is rechecked under lock so a frame stored after the snapshot is
                        // not slept through; the wait ends early on notify.
                        synchronized(lock) {
                            if (running && server === acceptedServer &&
                                latestFrameRevision == sentRevision
                            ) {
                                lock.wait(waitMs)
                            }
                        }
                        continue
                    }
                    // Frame header: magic, sequence, length, width, height, then the JPEG bytes.
                    output.writeBytes("SSN1")
                    // The sequence rises for every message, resends included, and restarts at 1
                    // after each start.
                    output.writeInt(frameCounter.incrementAndGet())
                    output.writeInt(frame.first.size)
                    output.writeShort(frame.second)
                    output.writeShort(frame.third)
                    output.write(frame.first)
                    output.flush()
                    sentRevision = snapshot.first
                    sentAt = SystemClock.elapsedRealtime()
                }
            } catch (_: SocketTimeoutException) {
            } catch (error: Exception) {
                if (running) Log.w("VIDO_GROUP_SCREEN", "Source socket: ${error.message}")
            } finally {
                try {
                    client?.close()
                } catch (_: Exception) {
                }
                // Cleared only if peer still refers to this client.
                if (peer === client) peer = null
            }
        }
    }

    private fun encodeFrame(
        image: Image,
        limit: Int,
        jpegQuality: Int,
    ): Triple<ByteArray, Int, Int>? {
        val plane = image.planes.firstOrNull() ?: return null
        if (plane.pixelStride <= 0) return null
        // Example: rowStride 4352 with pixelStride 4 gives 1088 pixels per row; the padded bitmap
        // matches that stride and is then cropped to the image width.
        val rowWidth = plane.rowStride / plane.pixelStride
        if (rowWidth < image.width) return null
        val bitmaps = mutableListOf<Bitmap>()
        return try {
            val padded = Bitmap.createBitmap(rowWidth, image.height, Bitmap.Config.ARGB_8888)
            bitmaps.add(padded)
            // duplicate keeps the image buffer's own position untouched; rewind makes the copy
            // start at the first byte.
            val buffer = plane.buffer.duplicate().also { it.rewind() }
            padded.copyPixelsFromBuffer(buffer)
            val cropped = Bitmap.createBitmap(padded, 0, 0, image.width, image.height)
            bitmaps.add(cropped)
            val width = minOf(image.width, limit)
            // Keeps the aspect ratio: 1920x1080 with limit 1280 gives 1280 x (1080 * 1280 / 1920)
            // = 720.
            val height = maxOf(1, image.height * width / image.width)
            val scaled = if (width == image.width) cropped else
                Bitmap.createScaledBitmap(cropped, width, height, true)
            if (scaled !== cropped) bitmaps.add(scaled)
            val out = ByteArrayOutputStream()
            if (!scaled.compress(Bitmap.CompressFormat.JPEG, jpegQuality, out)) return null
            Triple(out.toByteArray(), width, height)
        } finally {
            // Recycles every intermediate bitmap once; the JPEG bytes were already copied out by
            // toByteArray.
            bitmaps.distinct().forEach { bitmap ->
                if (!bitmap.isRecycled) bitmap.recycle()
            }
        }
    }
}
