/*
 * Parses text control commands and reads a binary frame stream for a screen-area broadcast.
 * Commands may arrive with a leading [CMD] tag, so every check normalizes them first, and
 * parseStart turns a start command into port, token, size and codec. On a connected socket,
 * readLine reads the one-line authentication reply once, and then readFrame is called repeatedly
 * on the same DataInputStream, one header plus payload per call.
 */
package com.example.vidoclient.broadcast.screenareabroadcast

import java.io.DataInputStream
import java.io.IOException

/** Giao thức phát khu vực màn hình: lệnh điều khiển và khung hình SA01. */
object ScreenAreaBroadcastProtocol {

    const val CMD_START = "__screen_area_broadcast_start__"
    const val CMD_START_H264 = "__screen_area_broadcast_h264_start__"
    const val CMD_FULLSCREEN_ON = "__screen_area_broadcast_fullscreen_on__"
    const val CMD_FULLSCREEN_OFF = "__screen_area_broadcast_fullscreen_off__"
    const val CMD_STOP = "__screen_area_broadcast_stop__"

    /**
     * Every frame header must begin with these four bytes, and a mismatch fails readFrame rather
     * than searching for the next frame.
     */
    private val MAGIC = byteArrayOf('S'.code.toByte(), 'A'.code.toByte(), '0'.code.toByte(), '1'.code.toByte())
    private const val MAX_LINE_BYTES = 256
    private const val MAX_FRAME_BYTES = 16 * 1024 * 1024

    enum class VideoCodec {
        JPEG,
        H264
    }

    data class StartCommand(
        val port: Int,
        val token: String,
        val width: Int,
        val height: Int,
        val videoCodec: VideoCodec = VideoCodec.JPEG
    )

    data class JpegFrame(
        val frameId: Long,
        val width: Int,
        val height: Int,
        val bytes: ByteArray
    )

    /**
     * Trims, removes one leading [CMD], then trims again, so " [CMD] x " becomes "x".
     */
    fun normalize(command: String): String =
        command.trim().removePrefix("[CMD]").trim()

    fun isStart(command: String): Boolean {
        val normalized = normalize(command)
        /**
         * Only the command name and the pipe are checked here, so a true result can still make
         * parseStart return null.
         */
        return normalized.startsWith("$CMD_START|") || normalized.startsWith("$CMD_START_H264|")
    }

    fun isStop(command: String): Boolean = normalize(command) == CMD_STOP

    fun isFullscreenOn(command: String): Boolean =
        normalize(command) == CMD_FULLSCREEN_ON

    fun isFullscreenOff(command: String): Boolean =
        normalize(command) == CMD_FULLSCREEN_OFF

    fun parseStart(command: String): StartCommand? {
        val parts = normalize(command).split('|')
        // Exactly five pipe-separated fields are required: name|port|token|width|height, e.g.
        // name|5000|token|1280|720 gives port 5000 at 1280x720.
        if (parts.size != 5 || parts[0] !in setOf(CMD_START, CMD_START_H264)) return null

        // Number fields are not trimmed, so " 5000" fails toIntOrNull and the command is rejected.
        val port = parts[1].toIntOrNull() ?: return null
        val token = parts[2].trim()
        val width = parts[3].toIntOrNull() ?: return null
        val height = parts[4].toIntOrNull() ?: return null

        if (port !in 1..65535 || width !in 1..8192 || height !in 1..8192) return null
        if (!token.matches(Regex("[0-9a-fA-F]{48}"))) return null

        // The codec comes only from which command name was used; anything other than the H264 name
        // is JPEG.
        val codec = if (parts[0] == CMD_START_H264) VideoCodec.H264 else VideoCodec.JPEG
        return StartCommand(port, token, width, height, codec)
    }

    @Throws(IOException::class)
    fun readLine(input: DataInputStream): String {
        val out = ArrayList<Byte>()
        while (true) {
            val b = input.read()
            if (b < 0) throw IOException("Server đóng socket trong lúc xác thực")
            if (b == '\n'.code) break
            // The limit is checked before adding, so up to 256 bytes plus the newline are
            // accepted. A trailing \r is removed later by trim.
            if (out.size >= MAX_LINE_BYTES) throw IOException("Phản hồi xác thực quá dài")
            out.add(b.toByte())
        }
        return String(out.toByteArray(), Charsets.US_ASCII).trim()
    }

    @Throws(IOException::class)
    fun readFrame(input: DataInputStream): JpegFrame {
        val magic = ByteArray(4)
        input.readFully(magic)
        if (!magic.contentEquals(MAGIC)) throw IOException("Sai giao thức phát khu vực: phải là SA01")

        // Widens the signed int to unsigned, so bytes FF FF FF FF give 4294967295 rather than -1.
        val frameId = input.readInt().toLong() and 0xffff_ffffL
        // The header is 16 big-endian bytes: 4 magic, 4 id, 4 length, 2 width, 2 height. It is
        // read in full before any check.
        val size = input.readInt()
        val width = input.readUnsignedShort()
        val height = input.readUnsignedShort()
        // The length is checked before the buffer is allocated, which caps the allocation at 16
        // MiB.
        if (size !in 1..MAX_FRAME_BYTES) throw IOException("JPEG length không hợp lệ: $size")
        if (width !in 1..8192 || height !in 1..8192) {
            throw IOException("Kích thước khung phát không hợp lệ: ${width}x$height")
        }

        val bytes = ByteArray(size)
        // Blocks until the whole payload arrives, or throws if the stream ends first.
        input.readFully(bytes)
        return JpegFrame(frameId, width, height, bytes)
    }
}
