/*
 * Parses the byte stream of the H264 screen channel. The stream starts with a newline-terminated
 * ASCII auth reply, followed by a run of frames. Each frame carries a four-byte marker, then
 * big-endian 32-bit id, flags and length fields, then that many payload bytes. Both readers block
 * on the stream and throw IOException on end of stream or bad input.
 */
package com.example.vidoclient.broadcast.screenbroadcast.h264

import java.io.DataInputStream
import java.io.IOException

internal object H264StreamProtocol {
    private val magic = byteArrayOf(0x56, 0x48, 0x30, 0x31)
    private const val MAX_ACCESS_UNIT_BYTES = 2 * 1024 * 1024

    data class Frame(
        val frameId: Long,
        val keyFrame: Boolean,
        val bytes: ByteArray
    )

    fun readAuthReply(input: DataInputStream): String {
        val out = ArrayList<Byte>(16)
        /**
         * Up to 257 bytes can be collected before the loop gives up, which keeps a peer that never
         * sends a newline from growing the buffer without bound.
         */
        while (out.size <= 256) {
            val value = input.read()
            if (value < 0) throw IOException("Socket đóng khi xác thực H264")
            if (value == '\n'.code) return out.toByteArray().toString(Charsets.US_ASCII).trim()
            out.add(value.toByte())
        }
        throw IOException("Phản hồi H264 quá dài")
    }

    fun readFrame(input: DataInputStream): Frame {
        val got = ByteArray(4)
        input.readFully(got)
        if (!got.contentEquals(magic)) throw IOException("Sai định dạng luồng H264 VH01")
        // The id is read as unsigned, so a raw value of -1 becomes 4294967295.
        val frameId = input.readInt().toLong() and 0xffff_ffffL
        val flags = input.readInt()
        val size = input.readInt()
        // Zero, negative and oversized lengths are rejected before the buffer is allocated.
        if (size !in 1..MAX_ACCESS_UNIT_BYTES) {
            throw IOException("Gói H264 vượt giới hạn: $size byte")
        }
        val bytes = ByteArray(size)
        input.readFully(bytes)
        return Frame(
            frameId = frameId,
            keyFrame = flags and 1 != 0,
            bytes = bytes
        )
    }
}
