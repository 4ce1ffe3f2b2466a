/*
 * Defines response command markers, recognises commands that carry them, decodes their URL-safe
 * Base64 JSON payloads and checks response-id format. A caller passes a command and its matching
 * prefix to decodeJson.
 */
package com.example.vidoclient.response

import android.util.Base64
import org.json.JSONObject

object ResponseProtocol {
    const val START_PREFIX = "__response_start__|"
    const val STOP = "__response_stop__"
    const val STATUS_PREFIX = "__response_status__|"
    const val SCOREBOARD_PREFIX = "__response_scoreboard__|"
    const val SCOREBOARD_CLOSE = "__response_scoreboard_close__"
    const val CLAIM_ACK_PREFIX = "__response_claim_ack__|"
    const val IDENTITY_PREFIX = "__response_identity__|"

    /**
     * STOP and SCOREBOARD_CLOSE must match whole; the other markers match by prefix, so any
     * payload may follow them.
     */
    fun isResponseCommand(command: String): Boolean {
        return command.startsWith(START_PREFIX) ||
            command == STOP ||
            command.startsWith(STATUS_PREFIX) ||
            command.startsWith(SCOREBOARD_PREFIX) ||
            command == SCOREBOARD_CLOSE ||
            command.startsWith(CLAIM_ACK_PREFIX) ||
            command.startsWith(IDENTITY_PREFIX)
    }

    fun decodeJson(command: String, prefix: String): JSONObject? {
        if (!command.startsWith(prefix)) return null
        val encoded = command.removePrefix(prefix).trim()
        // Empty payloads and payloads over 512,000 characters return null without decoding.
        if (encoded.isEmpty() || encoded.length > 512_000) return null
        // Any Base64 or JSON parse failure becomes null instead of throwing.
        return runCatching {
            val bytes = Base64.decode(encoded, Base64.URL_SAFE or Base64.NO_WRAP)
            JSONObject(String(bytes, Charsets.UTF_8))
        }.getOrNull()
    }

    fun isResponseId(value: String): Boolean {
        // Accepts exactly 32 lowercase hex characters; uppercase letters or any other length fail.
        return value.matches(Regex("[0-9a-f]{32}"))
    }
}
