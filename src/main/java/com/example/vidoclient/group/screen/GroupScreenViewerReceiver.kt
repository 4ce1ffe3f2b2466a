/*
 * Views a publisher's screen stream on one daemon thread: it connects, sends "AUTH <token>",
 * requires "OK", then decodes each frame's JPEG and passes the Bitmap to onFrame. Progress and
 * failures go through onStatus. I/O errors reconnect with a backoff that doubles from 250 ms up to
 * 2 s, while a SecurityException, such as a rejected auth, ends the worker for good. stop clears
 * enabled, closes the socket to break a blocked read and interrupts a sleeping retry.
 */
package com.example.vidoclient.group.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.example.vidoclient.broadcast.samplestudent.SampleNativeProtocol
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket

class GroupScreenViewerReceiver(
    private val host: String,
    private val port: Int,
    private val token: String,
    private val onStatus: (String) -> Unit,
    private val onFrame: (Bitmap) -> Unit,
) {
    @Volatile private var enabled = false
    @Volatile private var connection: Socket? = null
    /**
     * The worker's identity lets a thread from an earlier start notice it has been replaced and
     * exit.
     */
    @Volatile private var worker: Thread? = null

    fun start() {
        // Ignored while enabled; after stop a new call starts a fresh worker even if the old one
        // is still finishing.
        if (enabled) return
        enabled = true
        worker = Thread({ loop() }, "VIDO-GroupScreen-Viewer").apply {
            isDaemon = true
        }
        worker?.start()
    }

    fun stop() {
        enabled = false
        try {
            connection?.close()
        } catch (_: Exception) {
        }
        worker?.interrupt()
    }

    private fun loop() {
        var retry = 250L
        // A worker that a later start() replaced stops without touching enabled.
        while (enabled && worker === Thread.currentThread()) {
            var socket: Socket? = null
            var fatal = false
            try {
                onStatus("Đang kết nối màn hình nhóm")
                socket = Socket().also { connection = it }
                socket.tcpNoDelay = true
                socket.connect(
                    InetSocketAddress(host, port),
                    4_000,
                )
                // With no frame for 12 s the read fails and the loop reconnects; the publisher
                // repeats its last frame about once a second.
                socket.soTimeout = 12_000
                val input = DataInputStream(BufferedInputStream(socket.getInputStream(), 65_536))
                val output = BufferedOutputStream(socket.getOutputStream())
                output.write("AUTH $token\n".toByteArray(Charsets.US_ASCII))
                output.flush()
                if (SampleNativeProtocol.readAuthLine(input) != "OK") {
                    throw SecurityException("Không được phép xem màn hình nhóm")
                }
                onStatus("")
                // The backoff restarts only after a successful auth.
                retry = 250L
                while (enabled) {
                    val frame = SampleNativeProtocol.readFrame(input)
                    val bitmap = BitmapFactory.decodeByteArray(frame.jpeg, 0, frame.jpeg.size)
                    // onFrame runs on this worker thread, not the caller's.
                    if (bitmap != null && enabled) onFrame(bitmap)
                }
            } catch (error: SecurityException) {
                if (enabled) onStatus(error.message ?: "Không được phép xem")
                fatal = true
            } catch (error: Exception) {
                if (enabled) {
                    Log.d("VIDO_GROUP_SCREEN", "Viewer reconnect: ${error.message}")
                    onStatus("Đang kết nối lại màn hình nhóm")
                }
            } finally {
                try {
                    socket?.close()
                } catch (_: Exception) {
                }
                // Cleared only if connection still refers to this attempt's socket.
                if (connection === socket) connection = null
            }
            if (fatal) {
                // Only the current worker clears enabled, so a replaced worker leaves a newer
                // session running.
                if (worker === Thread.currentThread()) enabled = false
                return
            }
            if (!enabled) return
            try {
                Thread.sleep(retry)
            } catch (_: InterruptedException) {
                // stop interrupts a sleeping worker, which ends here instead of reconnecting.
                if (worker === Thread.currentThread()) enabled = false
                return
            }
            // The backoff runs 250, 500, 1000, then stays at 2000 ms.
            retry = (retry * 2).coerceAtMost(2_000L)
        }
    }
}
