/*
 * Recognises teacher audio-stream commands in raw messages and validates stream URLs. parse trims
 * the text, strips one leading "[CMD]" and trims again. It then matches the start prefix followed
 * by a URL, or either of two stop strings, and returns null for anything else. isAudioCommand and
 * isStart are thin checks on parse's result.
 */
package com.example.vidoclient.broadcast.audiobroadcast

import android.net.Uri
import java.util.Locale

object AudioBroadcastProtocol {
    private const val START_PREFIX = "__teacher_audio_stream_start__|"
    private const val STOP = "__teacher_audio_stream_stop__"

    sealed class Command {
        data class Start(val url: String) : Command()
        object Stop : Command()
    }

    fun parse(raw: String): Command? = when {
        raw.trim().removePrefix("[CMD]").trim().startsWith(START_PREFIX) -> {
            val source = raw.trim().removePrefix("[CMD]").trim()
            // The URL is whatever follows the prefix, trimmed, so it can be empty. For example,
            // "[CMD] __teacher_audio_stream_start__| " yields Start(""), which isValidHlsUrl
            // rejects as blank.
            Command.Start(source.removePrefix(START_PREFIX).trim())
        }

        raw.trim().removePrefix("[CMD]").trim() == STOP -> Command.Stop
        raw.trim().removePrefix("[CMD]").trim() == "stop_audio" -> Command.Stop
        else -> null
    }

    fun isAudioCommand(raw: String): Boolean = parse(raw) != null
    fun isStart(raw: String): Boolean = parse(raw) is Command.Start

    fun isValidHlsUrl(url: String): Boolean {
        if (url.isBlank()) return false
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return false
        if (scheme != "http" && scheme != "https") return false
        if (uri.host.isNullOrBlank()) return false
        return uri.path.orEmpty().endsWith(".m3u8", ignoreCase = true)
    }
}
