/*
 * Runs one worker thread that connects to the host on the command's port, sends the token, waits
 * for "OK", then decodes each frame into a Bitmap for onFrame. All callbacks run on that worker
 * thread. stop() may be called from another thread: it clears running and closes the socket to
 * unblock a pending connect or read. Errors are reported only while running is still true.
 */
package com.example.vidoclient.broadcast.screenbroadcast

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.DataInputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

class ScreenBroadcastReceiver(
    private val host: String,
    private val command: ScreenBroadcastProtocol.StartCommand,
    private val onReady: () -> Unit,
    private val onFrame: (Bitmap) -> Unit,
    private val onError: (String) -> Unit,
) {
    @Volatile private var running = false
    /**
     * Published so that stop() can close it from another thread.
     */
    @Volatile private var socket: Socket? = null
    @Volatile private var worker: Thread? = null

    val isRunning: Boolean get() = running

    @Synchronized
    fun start() {
        // Together with @Synchronized, this keeps to one worker. When the loop ends it resets
        // running, so start can be called again.
        if (running) return
        running = true
        worker = Thread(::receiveLoop, "VidoScreenBroadcastReceiver").also { it.start() }
    }

    fun stop() {
        running = false
        try {
            socket?.close()
        } catch (_: Exception) {
        }
    }

    private fun receiveLoop() {
        var currentSocket: Socket? = null
        try {
            currentSocket = Socket().also { socket = it }
            // The socket is stored before this check, so a stop() that arrives either before or
            // after this point will end the loop.
            if (!running) return
            currentSocket.tcpNoDelay = true
            currentSocket.connect(InetSocketAddress(host, command.port), 5_000)
            // Connecting is limited to 5 s. After that, any read that waits longer than 15 s
            // throws and ends the loop through onError.
            currentSocket.soTimeout = 15_000
            val input = DataInputStream(currentSocket.getInputStream().buffered(64 * 1024))
            val output = currentSocket.getOutputStream().buffered()
            output.write("AUTH ${command.token}\n".toByteArray(Charsets.US_ASCII))
            output.flush()
            if (ScreenBroadcastProtocol.readLine(input) != "OK") {
                throw IOException("Máy giáo viên từ chối xác thực Broadcast")
            }
            if (!running) return
            onReady()

            while (running) {
                val frame = ScreenBroadcastProtocol.readFrame(input)
                val bitmap = BitmapFactory.decodeByteArray(
                    frame.bytes, 0, frame.bytes.size,
                ) ?: continue
                if (running) onFrame(bitmap)
            }
        } catch (error: Exception) {
            // When stop() closed the socket, running is already false, so the resulting exception
            // is not reported.
            if (running) onError(error.message ?: error.javaClass.simpleName)
        } finally {
            running = false
            try {
                currentSocket?.close()
            } catch (_: Exception) {
            }
            // Clears the shared field only if it still refers to this loop's socket.
            if (socket === currentSocket) socket = null
            worker = null
        }
    }
}
