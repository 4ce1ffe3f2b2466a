/*
 * Recognizes exam commands made of an optional [CMD] prefix, a known marker, a pipe and a URL-safe
 * Base64 JSON body, and decodes them into a Packet of kind PREPARE, START, COLLECT or CANCEL.
 * statusPayload builds the reply as Base64 JSON, and newBootId supplies a dash-free random UUID
 * for its bootId field.
 */
package com.example.vidoclient.exam

import android.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Base64-encoded command codec for exam v2. Every command must carry
 * a session_id and a cid.
 */
object ExamControlProtocol {

    const val VERSION = 2

    data class Packet(val kind: String, val data: JSONObject) {
        /**
         * optString returns an empty string for a missing key, so these getters give "" rather
         * than null.
         */
        val sessionId: String get() = data.optString("session_id").trim()
        val cid: String get() = data.optString("cid").trim()
    }

    private val names = mapOf(
        "__exam_prepare__" to "PREPARE",
        "__exam_start__" to "START",
        "__exam_collect__" to "COLLECT",
        "__exam_cancel__" to "CANCEL",
    )

    fun isExamV2Command(command: String): Boolean {
        val body = command.removePrefix("[CMD]").trim()
        // The marker must be followed by a pipe, so a bare "__exam_start__" does not count.
        return names.keys.any { body.startsWith("$it|") }
    }

    fun decode(command: String): Packet? {
        val body = command.removePrefix("[CMD]").trim()
        val prefix = body.substringBefore('|')
        // Text before the first pipe that is not a known marker returns null instead of throwing.
        val kind = names[prefix] ?: return null
        val b64 = body.substringAfter('|', "")
        // Without a pipe, b64 is empty and fails here, as does a body of 131,072 characters or
        // more; require throws IllegalArgumentException.
        require(b64.isNotBlank() && b64.length < 131_072) { "Dữ liệu điều khiển đề không hợp lệ" }
        val raw = Base64.decode(b64, Base64.URL_SAFE or Base64.NO_WRAP)
        val data = JSONObject(String(raw, Charsets.UTF_8))
        require(data.optString("session_id").isNotBlank()) { "Thiếu session_id" }
        require(data.optString("cid").isNotBlank()) { "Thiếu client_id" }
        return Packet(kind, data)
    }

    fun statusPayload(
        sessionId: String,
        cid: String,
        token: String,
        epoch: String,
        state: String,
        digest: String = "",
        error: String = "",
        bootId: String,
        seq: Long,
    ): String {
        // The error text is cut to 160 characters, and digest and error default to empty strings.
        val json = JSONObject()
            .put("session_id", sessionId)
            .put("cid", cid)
            .put("token", token)
            .put("connection_epoch", epoch)
            .put("state", state)
            .put("sha256", digest)
            .put("error", error.take(160))
            .put("boot_id", bootId)
            .put("seq", seq)
        return Base64.encodeToString(
            json.toString().toByteArray(Charsets.UTF_8),
            Base64.URL_SAFE or Base64.NO_WRAP,
        )
    }

    fun newBootId(): String = UUID.randomUUID().toString().replace("-", "")
}
