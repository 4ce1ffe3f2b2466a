/*
 * Receives image frames from a host on a background thread and delivers each decoded Bitmap
 * through onFrame. start launches receiveLoop, which connects, sends the token, waits for "OK",
 * calls onReady, and then reads frames until stopped. The volatile running flag and socket are
 * shared with stop, which closes the socket so that a blocked read fails. Errors that happen after
 * stop are not reported.
 */
package com.example.vidoclient.broadcast.screenareabroadcast

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/** Nhận khung JPEG từ máy giáo viên và chuyển Bitmap đã giải mã qua onFrame. */
class ScreenAreaBroadcastReceiver(
    private val host: String,
    private val command: ScreenAreaBroadcastProtocol.StartCommand,
    private val onReady: () -> Unit,
    private val onFrame: (Bitmap) -> Unit,
    private val onError: (String) -> Unit
) {
    @Volatile private var running = false
    /**
     * Published so that stop, running on another thread, can close the socket the loop is blocked
     * on.
     */
    @Volatile private var socket: Socket? = null

    val isRunning: Boolean
        get() = running

    @Synchronized
    fun start() {
        // Synchronized so that concurrent calls launch one thread. The loop's finally block clears
        // running, so start can run again later.
        if (running) return
        running = true
        Thread(::receiveLoop, "VidoScreenAreaBroadcastReceiver").start()
    }

    fun stop() {
        running = false
        try { socket?.close() } catch (_: Exception) {}
    }

    private fun receiveLoop() {
        val s = Socket()
        socket = s
        try {
            // If stop ran before the socket was published, this returns without connecting. If
            // stop runs after, connect fails on the closed socket and the error stays silent.
            if (!running) return
            s.tcpNoDelay = true
            s.connect(InetSocketAddress(host, command.port), 5000)
            // If no data arrives for 15 s, the next read throws, and this is reported through
            // onError.
            s.soTimeout = 15_000

            val input = DataInputStream(BufferedInputStream(s.getInputStream(), 64 * 1024))
            val output = BufferedOutputStream(s.getOutputStream())
            output.write("AUTH ${command.token}\n".toByteArray(Charsets.US_ASCII))
            output.flush()
            if (ScreenAreaBroadcastProtocol.readLine(input) != "OK") {
                throw IOException("Máy giáo viên từ chối xác thực phát khu vực")
            }
            // A stop during authentication suppresses onReady.
            if (!running) return

            onReady()

            while (running) {
                val frame = ScreenAreaBroadcastProtocol.readFrame(input)
                // Bytes that cannot be decoded give null, so that frame is skipped.
                val bitmap = BitmapFactory.decodeByteArray(frame.bytes, 0, frame.bytes.size)
                    ?: continue
                if (!running) continue
                onFrame(bitmap)
            }
        } catch (e: Exception) {
            // Exceptions caused by stop closing the socket are not reported, because running is
            // already false.
            if (running) {
                onError(e.message ?: e.javaClass.simpleName)
            }
        } finally {
            running = false
            try { s.close() } catch (_: Exception) {}
            // The field is cleared only if it still refers to this loop's socket.
            if (socket === s) socket = null
        }
    }
}
