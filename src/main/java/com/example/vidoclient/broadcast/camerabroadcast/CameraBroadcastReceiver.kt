/*
 * Receives a one-way camera stream over TCP on a background thread and hands decoded bitmaps to
 * callbacks. start launches receiveLoop, which connects, sends the token and waits for an "OK"
 * line. It then calls onReady and decodes frames until running is cleared. stop clears the flag
 * and closes the shared socket, which unblocks a pending read; errors raised after that are not
 * reported.
 */
package com.example.vidoclient.broadcast.camerabroadcast

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

/**
 * Bộ nhận phát sóng camera một chiều: máy giáo viên -> máy học sinh.
 */
class CameraBroadcastReceiver(
    private val host: String,
    private val command: CameraBroadcastProtocol.StartCommand,
    private val onReady: () -> Unit,
    private val onFrame: (Bitmap) -> Unit,
    private val onError: (String) -> Unit,
) {
    @Volatile private var running = false
    @Volatile private var socket: Socket? = null

    val isRunning: Boolean get() = running

    @Synchronized
    fun start() {
        // The synchronized check-and-set keeps a second start from spawning another thread while
        // one is running.
        if (running) return
        running = true
        Thread(::receiveLoop, "VidoCameraBroadcastReceiver").start()
    }

    fun stop() {
        running = false
        try { socket?.close() } catch (_: Exception) {}
    }

    private fun receiveLoop() {
        var localSocket = Socket()
        try {
            // The socket is published before connecting so that stop can close it and interrupt a
            // blocking connect.
            socket = localSocket
            if (!running) return
            localSocket.tcpNoDelay = true
            localSocket.connect(InetSocketAddress(host, command.port), 5000)
            // A read that waits longer than 15 seconds throws, which ends the loop through
            // onError.
            localSocket.soTimeout = 15000
            val input = DataInputStream(BufferedInputStream(localSocket.getInputStream(), 64 * 1024))
            val output = BufferedOutputStream(localSocket.getOutputStream())
            output.write("AUTH ${command.token}\n".toByteArray(Charsets.US_ASCII))
            output.flush()
            val auth = CameraBroadcastProtocol.readLine(input)
            if (auth != "OK") throw IOException("Máy giáo viên từ chối xác thực camera")
            if (!running) return
            onReady()

            while (running) {
                val frame = CameraBroadcastProtocol.readFrame(input)
                // Frames that BitmapFactory cannot decode are skipped rather than ending the
                // stream.
                val bitmap = BitmapFactory.decodeByteArray(frame.bytes, 0, frame.bytes.size) ?: continue
                if (running) onFrame(bitmap)
            }
        } catch (e: Exception) {
            if (running) onError(e.message ?: e.javaClass.simpleName)
        } finally {
            running = false
            try { localSocket.close() } catch (_: Exception) {}
            // The field is cleared only if it still points at this socket.
            if (socket === localSocket) socket = null
        }
    }
}
