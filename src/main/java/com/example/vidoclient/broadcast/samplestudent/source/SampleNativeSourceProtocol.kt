/*
 * Parses and checks the pipe-separated text command that starts a pushed frame source, and
 * recognizes the matching stop command. Raw input may carry surrounding spaces and a "[CMD]"
 * prefix, which normalize strips, so every other check compares normalized text.
 */
package com.example.vidoclient.broadcast.samplestudent.source

internal object SampleNativeSourceProtocol {
    const val MODE_PUSH = "push"
    const val CMD_SOURCE_START = "__sample_native_source_start__"
    const val CMD_SOURCE_STOP = "__sample_native_source_stop__"
    /**
     * 16 MiB (16,777,216 bytes); the transport drops any frame larger than this.
     */
    const val MAX_FRAME_BYTES = 16 * 1024 * 1024

    data class StartCommand(
        val port: Int,
        val token: String,
        val fps: Int,
        val jpegQuality: Int,
        val maxWidth: Int,
        val showCursor: Boolean
    )

    fun normalize(raw: String): String = raw.trim().removePrefix("[CMD]").trim()

    fun isStart(raw: String): Boolean = normalize(raw).startsWith("$CMD_SOURCE_START|")

    fun isStop(raw: String): Boolean = normalize(raw) == CMD_SOURCE_STOP

    fun parseStart(raw: String): StartCommand? {
        val text = normalize(raw)
        val parts = text.split('|')
        // Exactly eight fields are required: marker, "push", port, token, fps, quality, max width
        // and cursor flag; one extra pipe changes the count and rejects the command.
        if (parts.size != 8 || parts[0] != CMD_SOURCE_START || parts[1] != MODE_PUSH) return null
        val port = parts[2].toIntOrNull() ?: return null
        val token = parts[3]
        val fps = parts[4].toIntOrNull() ?: return null
        val quality = parts[5].toIntOrNull() ?: return null
        val maxWidth = parts[6].toIntOrNull() ?: return null
        val cursor = parts[7]
        // Out-of-range values return null rather than being clamped; for example, fps 60 or
        // quality 95 rejects the whole command.
        if (port !in 1..65535) return null
        if (!Regex("[0-9a-fA-F]{48}").matches(token)) return null
        if (fps !in 5..30) return null
        if (quality !in 35..90) return null
        if (maxWidth !in 320..2560) return null
        if (cursor != "0" && cursor != "1") return null
        return StartCommand(port, token, fps, quality, maxWidth, cursor == "1")
    }
}
