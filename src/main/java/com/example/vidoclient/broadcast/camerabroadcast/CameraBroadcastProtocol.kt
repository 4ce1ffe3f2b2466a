/*
 * Parses the text commands that start or stop a camera broadcast and reads the binary stream that
 * follows. A start command is normalized, split on '|' into five fields and range-checked before a
 * StartCommand is built. After connecting, the receiver reads a one-line ASCII reply with
 * readLine. Each readFrame call then returns one size-prefixed JPEG with its header fields.
 */
package com.example.vidoclient.broadcast.camerabroadcast

import java.io.DataInputStream
import java.io.IOException

/**
 * Giao thức riêng của Livestream Camera.
 */
object CameraBroadcastProtocol {
    const val CMD_START = "__camera_broadcast_start__"
    const val CMD_STOP = "__camera_broadcast_stop__"

    private val MAGIC = byteArrayOf('C'.code.toByte(), 'B'.code.toByte(), '0'.code.toByte(), '1'.code.toByte())
    private const val MAX_FRAME_BYTES = 16 * 1024 * 1024
    private const val MAX_LINE_BYTES = 256
    private val TOKEN_PATTERN = Regex("[0-9a-fA-F]{48}")

    data class StartCommand(
        val port: Int,
        val token: String,
        val width: Int,
        val height: Int,
    )

    /**
     * Trims, strips one leading "[CMD]" tag, then trims again, so " [CMD] x " becomes "x".
     */
    fun normalize(command: String): String = command.trim().removePrefix("[CMD]").trim()

    fun isStart(command: String): Boolean = normalize(command).startsWith("$CMD_START|")

    fun isStop(command: String): Boolean = normalize(command) == CMD_STOP

    fun parseStart(command: String): StartCommand? {
        val parts = normalize(command).split('|')
        // Expects exactly start|port|token|width|height; extra or missing fields yield null rather
        // than an exception.
        if (parts.size != 5 || parts[0] != CMD_START) return null
        val port = parts[1].toIntOrNull() ?: return null
        val token = parts[2].trim()
        val width = parts[3].toIntOrNull() ?: return null
        val height = parts[4].toIntOrNull() ?: return null
        if (port !in 1..65535 || width !in 1..8192 || height !in 1..8192) return null
        // The token must be exactly 48 hex characters, in either case.
        if (!TOKEN_PATTERN.matches(token)) return null
        return StartCommand(port = port, token = token, width = width, height = height)
    }

    fun readLine(input: DataInputStream): String {
        val buf = ArrayList<Byte>()
        while (true) {
            val b = input.read()
            if (b < 0) throw IOException("Máy giáo viên đóng kết nối khi xác thực camera")
            // Bytes are collected up to the newline; a longer reply or an early end of stream
            // throws.
            if (b == '\n'.code) return String(buf.toByteArray(), Charsets.US_ASCII).trim()
            if (buf.size >= MAX_LINE_BYTES) throw IOException("Phản hồi AUTH camera quá dài")
            buf.add(b.toByte())
        }
    }

    data class JpegFrame(
        val frameId: Long,
        val width: Int,
        val height: Int,
        val bytes: ByteArray,
    )

    fun readFrame(input: DataInputStream): JpegFrame {
        val magic = ByteArray(4)
        input.readFully(magic)
        if (!magic.contentEquals(MAGIC)) throw IOException("Sai giao thức camera: yêu cầu CB01")
        /**
         * Masking turns a negative signed int into its unsigned value, so -1 becomes 4294967295.
         */
        val frameId = input.readInt().toLong() and 0xFFFF_FFFFL
        val jpegSize = input.readInt()
        val width = input.readUnsignedShort()
        val height = input.readUnsignedShort()
        /**
         * The size is checked before allocating, so a header cannot request more than 16 MiB.
         */
        if (jpegSize !in 1..MAX_FRAME_BYTES) {
            throw IOException("JPEG camera không hợp lệ: $jpegSize byte")
        }
        if (width !in 1..8192 || height !in 1..8192) {
            throw IOException("Kích thước khung camera không hợp lệ: ${width}x$height")
        }
        val bytes = ByteArray(jpegSize)
        input.readFully(bytes)
        return JpegFrame(frameId = frameId, width = width, height = height, bytes = bytes)
    }
}
