/*
 * Recognizes and validates group-presentation commands sent as text messages: an optional "[CMD]"
 * tag, a fixed prefix, then a JSON object. parse returns a Command only when every check passes
 * and null otherwise, while accepts performs only the prefix test.
 */
package com.example.vidoclient.group.presentation

import org.json.JSONObject

object GroupPresentationProtocol {
    const val PREFIX = "__group_presentation__|"
    /**
     * The limit applies to the UTF-8 byte length of the whole body, prefix included.
     */
    private const val LIMIT = 4096

    data class Command(
        val action: String,
        val presentationId: String,
        val sessionId: String,
        val groupId: Int,
        val audience: String,
        val pauseGroupVoice: Boolean,
        val receiveAudio: Boolean,
        val port: Int,
        val token: String,
        val chunk: Int,
        val rate: Int,
    )

    /**
     * This can return true for a message that parse rejects.
     */
    fun accepts(raw: String): Boolean = raw.trim().removePrefix("[CMD]").trim().startsWith(PREFIX)

    fun parse(raw: String): Command? {
        val body = raw.trim().removePrefix("[CMD]").trim()
        if (!body.startsWith(PREFIX) || body.toByteArray(Charsets.UTF_8).size > LIMIT) return null
        val o = runCatching { JSONObject(body.substring(PREFIX.length)) }.getOrNull() ?: return null
        /**
         * The version must be the JSON integer 1; a string "1" fails the is Int check.
         */
        if (o.opt("v") !is Int || o.optInt("v") != 1) return null
        val action = o.optString("action")
        val presentationId = o.optString("presentation_id")
        if (action !in setOf("start", "stop") || presentationId.length !in 1..64) return null
        /**
         * A stop command needs only an action and an id. The remaining fields are filled with
         * empty values, and the chunk and rate defaults match those used for start.
         */
        if (action == "stop") {
            return Command(action, presentationId, "", 0, "", false, false, 0, "", 320, 16_000)
        }
        val sessionId = o.optString("session_id")
        val groupId = o.optInt("group_id", -1)
        val audience = o.optString("audience")
        /**
         * These must be real JSON booleans; a string "true" rejects the command.
         */
        val pause = (o.opt("pause_group_voice") as? Boolean ?: return null)
        val receiveAudio = (o.opt("receive_audio") as? Boolean ?: return null)
        if (sessionId.length !in 1..128 || groupId <= 0 || audience !in setOf("teacher", "class")) return null
        val port = o.optInt("port", 0)
        val token = o.optString("token")
        val chunk = o.optInt("chunk", 320)
        val rate = o.optInt("rate", 16_000)
        /**
         * Audio fields are checked only when receiveAudio is true. The token must be exactly 48
         * hex characters, chunk must be 80..4096 samples and rate 6000..48000 Hz.
         */
        if (receiveAudio && (port !in 1..65535 || !Regex("[0-9a-fA-F]{48}").matches(token) || chunk !in 80..4096 || rate !in 6_000..48_000)) {
            return null
        }
        return Command(action, presentationId, sessionId, groupId, audience, pause, receiveAudio, port, token, chunk, rate)
    }
}
