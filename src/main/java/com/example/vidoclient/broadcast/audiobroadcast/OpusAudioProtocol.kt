/*
 * Turns a raw control string into a typed Prepare or Stop command, returning null when any field
 * fails validation. parse strips whitespace and an optional [CMD] marker, picks the command by its
 * prefix, then checks the fields with the private helpers.
 */
package com.example.vidoclient.broadcast.audiobroadcast

/**
 * 教师端 Opus 音频广播控制消息的解析。
 *
 * 说明：
 *   - PREPARE  携带本轮 session id、教师 IP 与 UDP 端口
 *   - STOP     携带要结束的 session id
 */
object OpusAudioProtocol {

    private const val PREPARE = "__teacher_audio_opus_prepare__|"
    private const val STOP    = "__teacher_audio_opus_stop__|"

    /** 解析结果。 */
    sealed class Command {
        data class Prepare(val sessionId: String, val teacherIp: String, val udpPort: Int) : Command()
        data class Stop(val sessionId: String) : Command()
    }

    /**
     * 从原始字符串解析协议命令；解析失败返回 null。
     * 允许前后空格和可选的 "[CMD]" 前缀，其后必须完全匹配格式（三个字段、数值合法）。
     */
    fun parse(raw: String): Command? {
        val text = raw.trim().removePrefix("[CMD]").trim()
        return when {
            text.startsWith(PREPARE) -> {
                val parts = text.removePrefix(PREPARE).split('|')
                // A trailing pipe or an extra field changes the count and rejects the message.
                if (parts.size != 3) return null
                val sessionId = parts[0]
                val teacherIp = parts[1]
                val udpPort   = parts[2].toIntOrNull()
                // Ports below 1024 are rejected, so "80" parses as a number yet still yields null.
                if (!isSessionId(sessionId) || !isIpv4(teacherIp) || udpPort == null || udpPort !in 1024..65535) {
                    null
                } else {
                    Command.Prepare(sessionId, teacherIp, udpPort)
                }
            }
            text.startsWith(STOP) -> {
                // The whole remainder must be the id, so any trailing text fails the match.
                val sid = text.removePrefix(STOP)
                if (isSessionId(sid)) Command.Stop(sid) else null
            }
            else -> null
        }
    }

    private fun isSessionId(value: String): Boolean {
        // Only lowercase hex matches; uppercase letters are rejected.
        return value.matches(Regex("[0-9a-f]{32}"))
    }

    private fun isIpv4(value: String): Boolean {
        val parts = value.split('.')
        if (parts.size != 4) return false
        return parts.all { p ->
            p.isNotBlank() && p.length <= 3 && p.all { it.isDigit() } && p.toIntOrNull()?.let { it in 0..255 } == true
        }
    }
}
