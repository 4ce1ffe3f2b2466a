/*
 * Sends JSON messages to a remote host over a short-lived TCP connection and builds the two
 * message shapes used: delivery receipts and answer submissions. send writes one
 * newline-terminated UTF-8 JSON line, then reads one reply that must equal "OK" after trimming, or
 * it throws. reportInvalidSlideExercise decodes a start command on a background thread, builds an
 * error receipt from its session and ticket, and sends it with up to three attempts.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import android.util.Base64
import java.net.InetSocketAddress
import java.net.Socket
import kotlin.io.use
import org.json.JSONObject

internal object SlideExerciseTransport {
    fun send(host: String, port: Int, payload: JSONObject) {
        require(host.isNotBlank() && port in 1..65535) {
            "Chưa biết IP/cổng máy giáo viên."
        }
        val body = (payload.toString() + "\n").toByteArray(Charsets.UTF_8)
        // The size cap counts the trailing newline too.
        require(body.size <= SlideExerciseProtocol.MAX_RESPONSE_BYTES) { "Bài nộp vượt 256 KB." }
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port), 4_000)
            socket.soTimeout = 4_000
            socket.getOutputStream().write(body)
            socket.getOutputStream().flush()
            // Only one read of at most 64 bytes is made, and read returns -1 at end of stream,
            // which gives an empty response and the fallback text in the error.
            val buffer = ByteArray(64)
            val read = socket.getInputStream().read(buffer)
            val response = if (read > 0) String(buffer, 0, read).trim() else ""
            if (response != "OK") {
                error("Máy giáo viên không xác nhận: ${response.ifEmpty { "Mất kết nối" }}")
            }
        }
    }

    /**
     * The message is cut to 400 characters so the receipt stays small, while status is passed
     * through as given.
     */
    fun receipt(
        exercise: SlideExerciseProtocol.Exercise,
        status: String,
        message: String = "",
    ): JSONObject = JSONObject()
        .put("version", SlideExerciseProtocol.VERSION)
        .put("kind", "delivery_ack")
        .put("session_id", exercise.sessionId)
        .put("ticket", exercise.ticket)
        .put("status", status)
        .put("message", message.take(400))

    /**
     * Unlike receipt, this payload carries no "kind" field.
     */
    fun submission(
        exercise: SlideExerciseProtocol.Exercise,
        clientId: String,
        answers: JSONObject,
    ): JSONObject = JSONObject()
        .put("version", SlideExerciseProtocol.VERSION)
        .put("session_id", exercise.sessionId)
        .put("ticket", exercise.ticket)
        .put("client_id", clientId)
        .put("answers", answers)
}

/** Best effort rejection receipt for a slide exercise start command. */
fun reportInvalidSlideExercise(host: String, command: String, message: String) {
    // Network I/O runs on a new thread, so the caller never blocks and every failure is silently
    // dropped.
    Thread {
        val port: Int
        val ack: JSONObject
        try {
            // Commands without the start prefix or longer than 120,000 characters are ignored
            // before any decoding.
            if (!command.startsWith("__slide_exercise_start__|") ||
                command.length > 120_000
            ) return@Thread
            val json = JSONObject(
                String(
                    Base64.decode(
                        command.removePrefix("__slide_exercise_start__|"),
                        Base64.URL_SAFE or Base64.NO_WRAP,
                    ),
                    Charsets.UTF_8,
                ),
            )
            val session = json.optString("session_id")
            val ticket = json.optString("ticket")
            // Both ids must be exactly 32 lowercase hex characters, or no receipt is sent.
            if (!session.matches(Regex("[0-9a-f]{32}")) ||
                !ticket.matches(Regex("[0-9a-f]{32}"))
            ) return@Thread
            // The port comes from the payload, and send rejects anything outside 1 to 65535.
            port = json.optInt("port", SlideExerciseProtocol.RESPONSE_PORT)
            // Same shape as receipt with status "error", built inline because no Exercise object
            // exists here.
            ack = JSONObject()
                .put("version", SlideExerciseProtocol.VERSION)
                .put("kind", "delivery_ack")
                .put("session_id", session)
                .put("ticket", ticket)
                .put("status", "error")
                .put("message", message.take(400))
        } catch (_: Exception) {
            return@Thread
        }
        // Attempts 0, 1 and 2 run, with a 700 ms pause only after the first two failures, so at
        // most 1.4 s is spent sleeping; an interrupt during sleep ends the thread.
        repeat(3) { attempt ->
            try {
                SlideExerciseTransport.send(host, port, ack)
                return@Thread
            } catch (_: Exception) {
                try {
                    if (attempt < 2) Thread.sleep(700)
                } catch (_: Exception) {
                    return@Thread
                }
            }
        }
    }.start()
}
