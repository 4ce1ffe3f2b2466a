/*
 * Runs one daemon worker thread that opens a TCP connection to host and port, sends an AUTH line
 * carrying the token and, once the reply is OK, reads frames through SampleNativeProtocol,
 * decoding each JPEG into a Bitmap for onFrame. Every callback runs on that worker thread, not on
 * the caller's. A SecurityException reports through onFatalError and ends the loop, while other
 * exceptions report through onConnecting and reconnect after a backoff. start, stop and the worker
 * share the volatile active, socket and worker fields, and stop closes the socket so a blocked
 * connect or read throws.
 */
package com.example.vidoclient.broadcast.samplestudent.viewer

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.example.vidoclient.broadcast.samplestudent.SampleNativeProtocol
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket

internal class SampleNativeViewerReceiver(
    private val host: String,
    private val port: Int,
    private val token: String,
    private val onConnecting: (String) -> Unit,
    private val onReady: () -> Unit,
    private val onFrame: (Bitmap) -> Unit,
    private val onFatalError: (String) -> Unit,
) {
    @Volatile
    private var active = false

    @Volatile
    private var socket: Socket? = null

    @Volatile
    private var worker: Thread? = null

    val isRunning: Boolean
        get() = active

    @Synchronized
    fun start() {
        // A second start while a worker is active does nothing; being synchronized keeps two
        // callers from both creating workers.
        if (active) return
        active = true
        worker = Thread(
            { receiveLoop() },
            "VIDO-SampleNativeViewer",
        ).apply {
            isDaemon = true
        }
        worker?.start()
    }

    /**
     * Clears active first so the worker treats the exceptions that follow as a stop, not a
     * failure; the interrupt ends a backoff sleep, and the worker clears its own fields on exit.
     */
    fun stop() {
        active = false
        try {
            socket?.close()
        } catch (_: Exception) {
        }
        worker?.interrupt()
    }

    private fun receiveLoop() {
        var backoffMs = 250L
        try {
            // A worker that a later start() replaced stops and leaves the shared fields alone.
            while (active && worker === Thread.currentThread()) {
                var current: Socket? = null
                var retry = false
                try {
                    onConnecting("Đang kết nối học viên mẫu...")
                    // The socket is published before connecting so stop can close it while connect
                    // blocks; the check below catches a stop that came first.
                    current = Socket().also { socket = it }
                    if (!active) break
                    current.tcpNoDelay = true
                    // Connect waits at most 4 s; afterwards each blocking read waits at most 15 s
                    // before the socket throws.
                    current.connect(InetSocketAddress(host, port), 4000)
                    current.soTimeout = 15_000
                    val input = DataInputStream(
                        current.getInputStream().buffered(64 * 1024),
                    )
                    val output = BufferedOutputStream(current.getOutputStream())
                    output.write("AUTH $token\n".toByteArray(Charsets.US_ASCII))
                    output.flush()
                    // Any reply other than exactly OK is fatal and is not retried.
                    if (SampleNativeProtocol.readAuthLine(input) != "OK") {
                        throw SecurityException(
                            "Relay từ chối xác thực học viên mẫu",
                        )
                    }
                    if (!active) break
                    // Backoff resets only after a successful auth, so repeated failures keep
                    // lengthening the delay.
                    backoffMs = 250L
                    onReady()
                    while (active) {
                        val frame = SampleNativeProtocol.readFrame(input)
                        // Bytes that don't decode give null and are skipped without dropping the
                        // connection.
                        BitmapFactory.decodeByteArray(
                            frame.jpeg,
                            0,
                            frame.jpeg.size,
                        )?.let { bitmap ->
                            if (active) onFrame(bitmap)
                        }
                    }
                } catch (error: SecurityException) {
                    // Once stop has cleared active, nothing is reported, so a deliberate close
                    // shows neither as an error nor as a reconnect.
                    if (active) {
                        onFatalError(
                            error.message ?: "Xác thực thất bại",
                        )
                    }
                    break
                } catch (error: Exception) {
                    if (active) {
                        onConnecting(
                            "Mất kết nối học viên mẫu: " +
                                (error.message ?: "đang thử lại"),
                        )
                    }
                    retry = true
                } finally {
                    try {
                        current?.close()
                    } catch (_: Exception) {
                    }
                    // Clears the shared field only while it still points at this attempt's socket.
                    if (socket === current) socket = null
                }
                // Leaves after a fatal error, a break inside the try, or a stop; a further attempt
                // needs both retry and active.
                if (!retry || !active) break
                try {
                    // Successive failures sleep 250, 500, 1000, then 2000 ms each time; stop's
                    // interrupt ends the sleep and the loop.
                    Thread.sleep(backoffMs)
                } catch (_: InterruptedException) {
                    break
                }
                // Exponential backoff between reconnect attempts, capped at 2 s.
                backoffMs = (backoffMs * 2L).coerceAtMost(2_000L)
            }
        } finally {
            // When the loop ends on its own, e.g. after a rejected auth, this resets isRunning to
            // false so start can launch again.
            if (worker === Thread.currentThread()) {
                active = false
                socket = null
                worker = null
            }
        }
    }
}
