/*
 * Keeps one TCP session to a teacher host that exchanges newline-terminated JSON. connect starts a
 * background thread that opens the socket, writes a hello line, then passes each received line to
 * onMessage until the stream ends or the session is closed. The send methods build JSON objects
 * and hand them to sendLine. sendScreenFrame queues binary frames through a MiniScreenFrameSender
 * instead. lifecycleLock guards socket, rawOut and connectGeneration, and closeSocketOnly bumps
 * the generation so an older reader thread stops. Screen frames go out only after
 * enableMiniScreenAfterWelcome has been called on a live connection.
 */
package com.example.vidoclient.network

import com.example.vidoclient.screen.mini_screen.MiniScreenFrameSender
import org.json.JSONArray
import org.json.JSONObject
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.ByteBuffer

class VidoSocketClient(
    private val clientId: String,
    private val onStatus: (String) -> Unit,
    private val onMessage: (String) -> Unit
) {
    @Volatile
    private var socket: Socket? = null
    @Volatile
    private var rawOut: OutputStream? = null
    /**
     * Every write in this class happens under sendLock, so the bytes of hello lines, JSON lines
     * and screen frames never interleave.
     */
    private val sendLock = Any()

    @Volatile
    private var running = false
    @Volatile
    private var manualDisconnect = false
    @Volatile
    private var miniScreenAllowed = false
    private val lifecycleLock = Any()
    /**
     * Incremented by each accepted connect and each closeSocketOnly. A thread compares its
     * captured value against this to detect that its session has ended. Example: connect sets it
     * to 1 and disconnect sets it to 2, so the generation-1 reader loop exits at its next check.
     */
    private var connectGeneration = 0L
    private val miniFrameSender = MiniScreenFrameSender()

    fun connect(host: String, port: Int, studentName: String) {
        val generation: Long
        synchronized(lifecycleLock) {
            // socket is published before running becomes true, so this also rejects a second call
            // while the first one is still connecting.
            if (running || socket != null) {
                onStatus("Đang kết nối rồi")
                return
            }
            manualDisconnect = false
            generation = ++connectGeneration
        }

        Thread {
            var localSocket: Socket? = null
            try {
                onStatus("Đang kết nối...")
                localSocket = Socket()
                // A disconnect that lands between the call and the thread starting either sets
                // manualDisconnect or bumps the generation, so the new socket is closed before it
                // is published.
                synchronized(lifecycleLock) {
                    if (manualDisconnect || generation != connectGeneration) {
                        localSocket.close()
                        return@Thread
                    }
                    socket = localSocket
                }
                // Because the socket was published before this blocking connect (up to 5000 ms), a
                // close from another thread can abort it.
                localSocket.connect(
                    InetSocketAddress(host, port),
                    5000
                )

                val out = BufferedOutputStream(localSocket.getOutputStream())
                val helloJson = JSONObject()
                    .put("type", "hello")
                    .put("device", "android")
                    .put("student_name", studentName.ifBlank { "Android-$clientId" })
                    .put("client_id", clientId)
                    .put("app_version", "1.0.0")
                    .put("exam_protocol", 2)

                // rawOut, the hello write and running are all set under lifecycleLock, so a
                // concurrent close cannot interleave. socket !== localSocket catches a
                // closeSocketOnly that cleared the field during the connect.
                synchronized(lifecycleLock) {
                    if (manualDisconnect || generation != connectGeneration || socket !== localSocket) {
                        localSocket.close()
                        return@Thread
                    }
                    rawOut = out
                    synchronized(sendLock) {
                        // The hello is the first line the peer receives. A blank name is sent as
                        // "Android-" followed by clientId.
                        out.write((helloJson.toString() + "\n").toByteArray(Charsets.UTF_8))
                        out.flush()
                    }
                    running = true
                }
                onStatus("Đã kết nối")

                val reader = BufferedReader(
                    InputStreamReader(localSocket.getInputStream(), Charsets.UTF_8)
                )
                // readLine returning null (the peer closed the stream) ends the loop. The state is
                // checked again before onMessage so that a line read after a close is dropped.
                while (running && !manualDisconnect && generation == connectGeneration) {
                    val line = reader.readLine() ?: break
                    if (running && !manualDisconnect && generation == connectGeneration) {
                        onMessage(line)
                    }
                }
                // Reached when the stream ended without a manual close. running is normally still
                // true here, so both statuses are posted.
                if (!manualDisconnect && generation == connectGeneration) {
                    onStatus("Mất kết nối máy giáo viên")
                    if (running) {
                        onStatus("Đã ngắt kết nối")
                    }
                }
            } catch (e: Exception) {
                // Exceptions caused by disconnect closing the socket are not reported, because
                // manualDisconnect or the generation has already changed.
                if (!manualDisconnect && generation == connectGeneration) {
                    onStatus("Lỗi kết nối: ${e.message}")
                }
            } finally {
                // Passing localSocket makes closeSocketOnly a no-op when a newer session owns the
                // fields, so a finishing thread cannot tear down a newer connection. The explicit
                // close after it still closes this thread's own socket.
                closeSocketOnly(localSocket)
                try {
                    localSocket?.close()
                } catch (_: Exception) {
                }
            }
        }.start()
    }

    private fun writeLineSync(line: String) {
        val out = rawOut ?: return
        synchronized(sendLock) {
            out.write((line + "\n").toByteArray(Charsets.UTF_8))
            out.flush()
        }
    }

    /**
     * Each call spawns its own thread, so two sends may reach the stream in either order. Failures
     * are reported through onStatus rather than thrown.
     */
    private fun sendLine(line: String) {
        Thread {
            try {
                val current = rawOut
                val s = socket
                if (current == null || s == null || s.isClosed) {
                    onStatus("Chưa có kết nối socket")
                    return@Thread
                }
                synchronized(sendLock) {
                    current.write((line + "\n").toByteArray(Charsets.UTF_8))
                    current.flush()
                }
            } catch (e: Exception) {
                onStatus("Lỗi gửi dữ liệu: ${e.message ?: e.javaClass.simpleName}")
            }
        }.start()
    }

    private fun sendJson(json: JSONObject) {
        sendLine(json.toString())
    }

    fun sendExamStatus(encodedPayload: String) {
        val json = JSONObject()
            .put("type", "exam_status")
            .put("client_id", clientId)
            .put("payload", encodedPayload)
        sendJson(json)
    }

    fun sendAudioOpusStatus(
        sessionId: String,
        status: String,
        packets: Int,
        played: Int,
        detail: String
    ) {
        // sessionId must be exactly 32 lowercase hex characters; anything else is dropped
        // silently.
        if (!sessionId.matches(Regex("[0-9a-f]{32}"))) return
        if (status !in setOf("READY", "PLAYING", "RETRY", "ERROR", "STOPPED")) return
        // socket?.isClosed != false is true both when socket is null and when it is closed, so
        // nothing is queued without a live session.
        if (!running || rawOut == null || socket == null || socket?.isClosed != false) return
        val json = JSONObject()
            .put("type", "audio_opus_status")
            .put("client_id", clientId)
            .put("session_id", sessionId)
            .put("status", status)
            .put("packets", packets.coerceAtLeast(0))
            .put("played", played.coerceAtLeast(0))
            .put("detail", detail.take(160))
        sendJson(json)
    }

    fun sendRecordStatus(sessionId: String, ready: Boolean) {
        if (!sessionId.matches(Regex("[0-9a-f]{32}"))) return
        val status = if (ready) "READY" else "FAIL"
        val json = JSONObject()
            .put("type", "record_status")
            .put("client_id", clientId)
            .put("session_id", sessionId)
            .put("status", status)
        sendJson(json)
    }

    /**
     * A true result only means the line was handed to a send thread, not that the write succeeded.
     */
    fun sendResponseClaim(responseId: String): Boolean {
        if (!responseId.matches(Regex("[0-9a-f]{32}"))) return false
        if (!running || rawOut == null || socket == null || socket?.isClosed != false) return false
        val json = JSONObject()
            .put("type", "response_claim")
            .put("client_id", clientId)
            .put("response_id", responseId)
        sendJson(json)
        return true
    }

    fun sendRaiseHand(enabled: Boolean) {
        val json = JSONObject()
            .put("type", "raise_hand")
            .put("enabled", enabled)
        sendJson(json)
    }

    fun sendChat(message: String) {
        val json = JSONObject()
            .put("type", "chat")
            .put("message", message)
        sendJson(json)
    }

    fun sendGroupCommand(command: String): Boolean {
        // Only these three prefixes are accepted; any other command returns false without sending.
        val safeCommand = when {
            command.startsWith("__group_leader_vote__|") || command.startsWith("__group_screen__|") -> command
            command.startsWith("__group_file__|") -> command
            else -> return false
        }
        // The limit counts UTF-8 bytes, not characters. For example, 3,000 three-byte characters
        // make 9,000 bytes, which exceeds the 8,192 limit for non-file commands.
        val limit = if (safeCommand.startsWith("__group_file__|")) 32_783 else 8_192
        if (safeCommand.toByteArray(Charsets.UTF_8).size > limit ||
            safeCommand.contains('\n') || safeCommand.contains('\r')
        ) return false
        if (!running || rawOut == null || socket == null || socket?.isClosed != false) return false
        val json = JSONObject()
            .put("type", "group_command")
            .put("client_id", clientId)
            .put("command", safeCommand)
        sendJson(json)
        return true
    }

    fun sendAttendance(studentName: String) {
        // The name is trimmed, so a whitespace-only name reports a status instead of sending.
        val name = studentName.trim()
        if (name.isEmpty()) {
            onStatus("Tên điểm danh trống")
            return
        }
        val json = JSONObject()
            .put("type", "attendance")
            .put("student_name", name)
            .put("client_id", clientId)
        sendJson(json)
    }

    fun sendTeacherFileResult(xferId: String, fileName: String, ok: Boolean, err: String = "") {
        val json = JSONObject()
            .put("type", "file_transfer_result")
            .put("client_id", clientId)
            .put("xfer_id", xferId)
            .put("filename", fileName)
            .put("ok", ok)
            .put("err", err)
        sendJson(json)
    }

    fun sendCollectListResult(xferId: String, files: List<String>) {
        val arr = JSONArray()
        files.forEach { arr.put(it) }
        val json = JSONObject()
            .put("type", "collect_list_result")
            .put("client_id", clientId)
            .put("xfer_id", xferId)
            .put("files", arr)
        sendJson(json)
    }

    fun sendCollectDone(xferId: String, ok: Boolean, err: String = "") {
        val json = JSONObject()
            .put("type", "collect_done")
            .put("client_id", clientId)
            .put("xfer_id", xferId)
            .put("ok", ok)
            .put("err", err)
        sendJson(json)
    }

    fun sendStudentExitPolicyAck(authority: String, revision: Int, status: String) {
        // Silently drops acks with a blank authority, a revision below 1, or a status outside the
        // three listed.
        if (authority.isBlank() || revision < 1) return
        if (status !in setOf("OK", "STALE", "ERROR")) return
        if (!running || rawOut == null || socket == null || socket?.isClosed != false) return
        val json = JSONObject()
            .put("type", "student_exit_policy_ack")
            .put("client_id", clientId)
            .put("authority", authority)
            .put("revision", revision)
            .put("status", status)
        sendJson(json)
    }

    /**
     * The flag is set only while a session is live. closeSocketOnly clears it, so it must be
     * called again after every new connection.
     */
    fun enableMiniScreenAfterWelcome() {
        synchronized(lifecycleLock) {
            if (running && !manualDisconnect && socket?.isClosed == false) {
                miniScreenAllowed = true
            }
        }
    }

    fun clearPendingScreenFrames() {
        miniFrameSender.clear()
    }

    fun sendScreenFrame(jpegBytes: ByteArray) {
        // Frames that are empty or larger than 10,485,760 bytes are dropped.
        if (jpegBytes.isEmpty() || jpegBytes.size > 10_485_760) return
        synchronized(lifecycleLock) {
            val out = rawOut ?: return
            val currentSocket = socket ?: return
            if (!running || manualDisconnect || !miniScreenAllowed || currentSocket.isClosed) return
            // The job may run later, on another thread, so it captures out and currentSocket to
            // compare against whatever is current at that time.
            miniFrameSender.submit { ticket: Long ->
                try {
                    synchronized(sendLock) {
                        // Rechecked under sendLock. The identity checks stop a frame queued for an
                        // earlier session from reaching a newer one, and a ticket that is no
                        // longer current is skipped.
                        if (!running || manualDisconnect || !miniScreenAllowed ||
                            socket !== currentSocket || rawOut !== out || currentSocket.isClosed ||
                            !miniFrameSender.isCurrent(ticket)
                        ) return@synchronized
                        // Khung: "[SCREEN]", độ dài 4 byte, rồi dữ liệu JPEG
                        out.write("[SCREEN]".toByteArray(Charsets.US_ASCII))
                        // The length is big-endian, ByteBuffer's default. Example: a 70,000-byte
                        // JPEG gets the prefix bytes 00 01 11 70.
                        out.write(ByteBuffer.allocate(4).putInt(jpegBytes.size).array())
                        out.write(jpegBytes)
                        out.flush()
                    }
                } catch (e: Exception) {
                    // Only a failure in the current session is reported. Closing the socket makes
                    // the reader thread's blocking read fail, and that thread then runs its
                    // cleanup.
                    if (socket === currentSocket && rawOut === out && !manualDisconnect) {
                        onStatus("Lỗi gửi màn hình: ${e.message ?: e.javaClass.simpleName}")
                        try { currentSocket.close() } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    fun disconnect() {
        synchronized(lifecycleLock) {
            // manualDisconnect is set before the close, so the reader thread that wakes up
            // suppresses its lost-connection and error statuses.
            manualDisconnect = true
        }
        closeSocketOnly()
        onStatus("Đã ngắt kết nối")
    }

    /**
     * Same as disconnect, but posts no status.
     */
    fun closeSilently() {
        synchronized(lifecycleLock) {
            manualDisconnect = true
        }
        closeSocketOnly()
    }

    /**
     * With no argument it closes whatever session is current. The fields are cleared under
     * lifecycleLock, and the streams are closed after the lock is released.
     */
    private fun closeSocketOnly(expectedSocket: Socket? = null) {
        val (out, localSocket) = synchronized(lifecycleLock) {
            // This return leaves closeSocketOnly itself, because synchronized is inline; a stale
            // caller changes nothing.
            if (expectedSocket != null && socket !== expectedSocket) return
            connectGeneration += 1
            val currentOut = rawOut
            val currentSocket = socket
            rawOut = null
            socket = null
            running = false
            miniScreenAllowed = false
            // Frames still queued for the closed session are discarded.
            miniFrameSender.clear()
            currentOut to currentSocket
        }

        // Close errors are ignored, so a socket that is already closed does not stop rawOut from
        // being closed.
        try {
            localSocket?.close()
        } catch (_: Exception) {
        }
        try {
            out?.close()
        } catch (_: Exception) {
        }
    }
}
