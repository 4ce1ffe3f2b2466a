package com.example.vidoclient.broadcast.samplestudent

import com.example.vidoclient.broadcast.screenbroadcast.ScreenBroadcastProtocol
import java.io.DataInputStream
import java.io.IOException

/**
 * The sample-student viewer's commands, `__sample_native_view_start__|port|token` with the relay's
 * host as an optional fourth field (else the teacher's machine), and `__sample_native_view_stop__`;
 * and its stream: one reply line to `AUTH <token>`, then SSN1 frames as the screen sources write
 * them (magic, sequence u32, JPEG length, width u16, height u16, big-endian, then the JPEG).
 */
object SampleNativeProtocol {
    const val CMD_VIEW_START = "__sample_native_view_start__"
    const val CMD_VIEW_STOP = "__sample_native_view_stop__"
    const val MAX_FRAME_BYTES = 16 * 1024 * 1024
    private val magic = "SSN1".toByteArray(Charsets.US_ASCII)

    data class ViewStart(val host: String?, val port: Int, val token: String)

    class Frame(val sequence: Long, val width: Int, val height: Int, val jpeg: ByteArray)

    fun normalize(raw: String): String = raw.trim().removePrefix("[CMD]").trim()

    fun isViewStart(raw: String): Boolean = normalize(raw).startsWith("$CMD_VIEW_START|")

    fun isViewStop(raw: String): Boolean = normalize(raw) == CMD_VIEW_STOP

    fun parseViewStart(raw: String): ViewStart? {
        val parts = normalize(raw).split('|')
        if (parts.size !in 3..4 || parts[0] != CMD_VIEW_START) return null
        val port = parts[1].trim().toIntOrNull()?.takeIf { it in 1..65535 } ?: return null
        val token = parts[2].trim()
        if (!Regex("[0-9a-fA-F]{48}").matches(token)) return null
        return ViewStart(parts.getOrNull(3)?.trim()?.ifBlank { null }, port, token)
    }

    /** The relay's answer to AUTH, as the broadcast streams read theirs. */
    fun readAuthLine(input: DataInputStream): String = ScreenBroadcastProtocol.readLine(input)

    fun readFrame(input: DataInputStream): Frame {
        val actualMagic = ByteArray(4)
        input.readFully(actualMagic)
        if (!actualMagic.contentEquals(magic)) throw IOException("Gói học viên mẫu không đúng định dạng SSN1")
        val sequence = input.readInt().toLong() and 0xFFFFFFFFL
        val size = input.readInt()
        val width = input.readUnsignedShort()
        val height = input.readUnsignedShort()
        if (size !in 1..MAX_FRAME_BYTES) throw IOException("Kích thước JPEG không hợp lệ: $size")
        if (width !in 1..8192 || height !in 1..8192) {
            throw IOException("Kích thước màn hình không hợp lệ: ${width}x$height")
        }
        return Frame(sequence, width, height, ByteArray(size).also { input.readFully(it) })
    }
}
