/*
 * Parses pipe-separated group voice commands and audio settings received as text, after trimming
 * and dropping a leading [CMD] tag. Start commands carry host, port, group name and members; each
 * decoder returns null instead of throwing when input is malformed or out of range.
 */
package com.example.vidoclient.group.voice

internal object GroupVoiceProtocol {
    const val COMMAND_PREFIX = "__group_voice__|"
    const val CLIENT_READY = "CLIENT_READY\n"
    const val AUDIO_CONFIG_PREFIX = "__audio_config__|"
    private const val BASE_PORT = 12000

    data class Start(
        val groupId: Int,
        val host: String,
        val port: Int,
        val groupName: String,
        val members: String,
    )

    data class AudioConfig(
        val chunk: Int,
        val rate: Int,
    )

    fun normalize(raw: String): String = raw.trim().removePrefix("[CMD]").trim()

    fun isVoiceCommand(raw: String): Boolean = normalize(raw).startsWith(COMMAND_PREFIX)

    fun decodeStart(raw: String): Start? {
        val command = normalize(raw)
        if (command.toByteArray(Charsets.UTF_8).size > 8192 || '\n' in command || '\r' in command) return null
        /**
         * The limit of 6 keeps any further pipes inside the members field instead of failing the
         * size check.
         */
        val parts = command.split('|', limit = 6)
        if (parts.size != 6 || parts[0] != "__group_voice__" || parts[1] != "start") return null
        val port = parts[3].toIntOrNull() ?: return null
        /**
         * The group id comes from the port, so port 12005 gives group 5 and only ports 12001 to
         * 13000 pass.
         */
        val groupId = port - BASE_PORT
        if (port !in 1..65535 || groupId !in 1..1000) return null
        val host = parts[2].trim()
        if (host.isBlank() || host.length > 253 || host.any { it.isWhitespace() || it == '|' }) return null

        return Start(groupId, host, port, parts[4].take(128), parts[5].take(4096))
    }

    fun isStop(raw: String): Boolean = normalize(raw) == "${COMMAND_PREFIX}stop"

    fun decodeAudioConfig(raw: String): AudioConfig? {
        val parts = normalize(raw).split('|')
        if (parts.size != 3 || parts[0] != "__audio_config__") return null
        val chunk = parts[1].toIntOrNull() ?: return null
        val rate = parts[2].toIntOrNull() ?: return null

        // Only chunk sizes 160 or 320 with rates 8000 or 16000 are accepted; any other pair yields
        // null.
        return AudioConfig(chunk, rate)
            .takeIf { setOf(160, 320).contains(chunk) && setOf(8000, 16000).contains(rate) }
    }
}
