/*
 * Validates and decodes incoming group screen-stream control messages into Command values, and
 * builds outgoing ones as prefixed JSON text. Parse strips an optional [CMD] wrapper, checks the
 * prefix, size, version and action, then applies per-action field checks. Encode accepts a
 * different set of actions than parse and returns null rather than emitting oversized or
 * multi-line text.
 */
package com.example.vidoclient.group.screen

import org.json.JSONObject

/**
 * Wire encoding for group screen-stream control messages, carried as text that may be
 * wrapped in the ordinary `[CMD]` user-message prefix.
 */
object GroupScreenProtocol {
    const val PREFIX = "__group_screen__|"
    /**
     * Byte limit on the UTF-8 text including the prefix, checked both when parsing and when
     * encoding.
     */
    private const val LIMIT = 4096
    /**
     * Used with matches, so the whole token must be exactly 48 hex digits.
     */
    private val tokenPattern = Regex("[0-9a-fA-F]{48}")

    data class Key(val sessionId: String, val groupId: Int, val streamId: String)

    data class Command(
        val action: String,
        val key: Key?,
        val token: String = "",
        val port: Int = 0,
        val fps: Int = 12,
        val quality: Int = 55,
        val maxWidth: Int = 1280,
        val presentationClass: Boolean = false,
        val reason: String = "",
    )

    fun accepts(raw: String): Boolean = raw.trim().removePrefix("[CMD]").trim().startsWith(PREFIX)

    fun parse(raw: String): Command? {
        val text = raw.trim().removePrefix("[CMD]").trim()
        if (!text.startsWith(PREFIX)) return null
        if (text.toByteArray(Charsets.UTF_8).size > LIMIT) return null
        val json = runCatching { JSONObject(text.substring(PREFIX.length)) }.getOrNull() ?: return null
        // The version must be the integer 1, so a quoted "1" fails the is-Int check.
        if (json.opt("v") !is Int || json.optInt("v") != 1) return null
        val action = json.optString("action")
        if (action !in setOf("source_start", "source_active", "source_stop", "view_start", "view_stop", "rejected")) return null
        // Rejections carry no key, so they skip the session, group and stream checks, and the
        // reason keeps at most 150 characters.
        if (action == "rejected") return Command(action, null, reason = json.optString("reason").take(150))
        val sessionId = json.optString("session_id")
        val groupId = json.optInt("group_id", 0)
        val streamId = json.optString("stream_id")
        // A missing group_id falls back to 0 and is rejected by the 1..10000 range.
        if (sessionId.length !in 1..128 || groupId !in 1..10_000 || streamId.length !in 1..128) return null
        val key = Key(sessionId, groupId, streamId)
        return when (action) {
            "source_start" -> {
                val token = json.optString("source_token"); val fps = json.optInt("fps", 12); val quality = json.optInt("quality", 55); val width = json.optInt("max_width", 1280)
                // Missing fields take defaults that are already in range, so a source_start that
                // omits fps becomes 12 and passes.
                if (!tokenPattern.matches(token) || fps !in 5..30 || quality !in 30..90 || width !in 320..2560) null else Command(action, key, token = token, fps = fps, quality = quality, maxWidth = width)
            }
            "view_start" -> {
                // The default port of -1 rejects a missing port, and presentation_class is true
                // only for a JSON boolean true.
                val token = json.optString("token"); val port = json.optInt("port", -1); if (!tokenPattern.matches(token) || port !in 1..65535) null else Command(action, key, token = token, port = port, presentationClass = json.opt("presentation_class") == true)
            }
            else -> Command(action, key)
        }
    }

    fun encode(action: String, sessionId: String, groupId: Int, streamId: String? = null, port: Int? = null, reason: String? = null): String? {
        if (action !in setOf("request", "ready", "stop", "error") || sessionId.isBlank() || groupId <= 0) return null
        val json = JSONObject().put("v", 1).put("action", action).put("session_id", sessionId).put("group_id", groupId)
        streamId?.let { json.put("stream_id", it) }; port?.let { json.put("port", it) }; reason?.let { json.put("reason", it.take(128)) }
        val value = PREFIX + json
        // Null when the encoded text is over the limit or contains a line break, since incoming
        // text is trimmed and one-line.
        return value.takeIf { it.toByteArray(Charsets.UTF_8).size <= LIMIT && '\n' !in value && '\r' !in value }
    }
}
