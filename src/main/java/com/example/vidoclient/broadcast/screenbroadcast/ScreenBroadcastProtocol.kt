/*
 * Parses the text commands that start or stop a screen broadcast, and reads the binary stream that
 * follows them. isStart, isStop and parseStart all strip surrounding whitespace and an optional
 * "[CMD]" prefix before matching. parseStart returns null instead of throwing when a field is
 * malformed. readLine reads the authentication reply and readFrame reads each framed image after
 * it, and both throw IOException on end of stream or on out-of-range values.
 */
package com.example.vidoclient.broadcast.screenbroadcast

import java.io.DataInputStream
import java.io.IOException

object ScreenBroadcastProtocol {
    // [CMD] __screen_broadcast_start__|port|tokenHex|width|height
    const val CMD_START = "__screen_broadcast_start__"
    const val CMD_STOP = "__screen_broadcast_stop__"

    // Streaming H.264; CMD_START dùng JPEG.
    const val CMD_START_H264 = "__screen_broadcast_h264_start__"

    /**
     * A 16 MiB cap on one frame payload, checked in readFrame before the buffer is allocated.
     */
    const val MAX_FRAME_BYTES = 16 * 1024 * 1024
    /**
     * Bounds the authentication reply line, so a peer that never sends a newline cannot grow the
     * buffer without limit.
     */
    private const val MAX_LINE_BYTES = 256
    private val magic = byteArrayOf('S'.code.toByte(), 'B'.code.toByte(), '0'.code.toByte(), '1'.code.toByte())

    data class StartCommand(
        val port: Int,
        val token: String,
        val width: Int,
        val height: Int,
        val videoCodec: VideoCodec = VideoCodec.JPEG,
    )

    enum class VideoCodec { JPEG, H264 }

    data class JpegFrame(
        val frameId: Long,
        val width: Int,
        val height: Int,
        val bytes: ByteArray,
    )

    /**
     * Checks only the name and the pipe after it, not the fields, so this can be true while
     * parseStart returns null.
     */
    fun isStart(command: String): Boolean {
        val normalized = command.trim().removePrefix("[CMD]").trim()
        return normalized.startsWith("$CMD_START|") || normalized.startsWith("$CMD_START_H264|")
    }

    fun isStop(command: String): Boolean =
        command.trim().removePrefix("[CMD]").trim() == CMD_STOP

    fun parseStart(command: String): StartCommand? {
        val normalized = command.trim().removePrefix("[CMD]").trim()
        val parts = normalized.split('|')
        // For example, "[CMD] __screen_broadcast_start__|5000|<token>|1920|1080" splits into
        // exactly five parts, while an extra or missing "|" changes the count and returns null.
        if (parts.size != 5 || parts[0] !in setOf(CMD_START, CMD_START_H264)) return null
        val port = parts[1].toIntOrNull() ?: return null
        val token = parts[2].trim()
        val width = parts[3].toIntOrNull() ?: return null
        val height = parts[4].toIntOrNull() ?: return null
        if (port !in 1..65535 || width !in 1..8192 || height !in 1..8192) return null
        // The token must be exactly 48 hex digits in either case, and the receiver sends it
        // verbatim in its AUTH line.
        if (!Regex("[0-9a-fA-F]{48}").matches(token)) return null
        return StartCommand(
            port, token, width, height,
            videoCodec = if (parts[0] == CMD_START_H264) VideoCodec.H264 else VideoCodec.JPEG,
        )
    }

    /**
     * Reads one byte at a time up to the '\n', which is consumed but not stored, so no frame bytes
     * after the reply are taken. trim also drops a trailing '\r'.
     */
    fun readLine(input: DataInputStream): String {
        val buffer = ArrayList<Byte>()
        while (true) {
            val value = input.read()
            if (value < 0) throw IOException("Máy giáo viên đóng kết nối khi xác thực")
            if (value == '\n'.code) break
            // Up to 256 bytes before the newline are accepted, and the 257th non-newline byte
            // throws.
            if (buffer.size >= MAX_LINE_BYTES) throw IOException("Phản hồi xác thực quá dài")
            buffer += value.toByte()
        }
        return buffer.toByteArray().toString(Charsets.US_ASCII).trim()
    }

    fun readFrame(input: DataInputStream): JpegFrame {
        val actualMagic = ByteArray(4)
        input.readFully(actualMagic)
        if (!actualMagic.contentEquals(magic)) throw IOException("Gói màn hình không đúng định dạng SB01")
        // Makes the id an unsigned 32-bit value, so a raw int of -1 becomes 4294967295.
        val frameId = input.readInt().toLong() and 0xFFFFFFFFL
        // The 16-byte header is the magic, id, size, width and height, all big-endian as
        // DataInputStream reads them.
        val size = input.readInt()
        val width = input.readUnsignedShort()
        val height = input.readUnsignedShort()
        // A negative size from the signed readInt is also rejected here, before any allocation.
        if (size !in 1..MAX_FRAME_BYTES) throw IOException("Kích thước JPEG không hợp lệ: $size")
        if (width !in 1..8192 || height !in 1..8192) {
            throw IOException("Kích thước màn hình không hợp lệ: ${width}x$height")
        }
        val bytes = ByteArray(size)
        input.readFully(bytes)
        return JpegFrame(frameId, width, height, bytes)
    }
}
