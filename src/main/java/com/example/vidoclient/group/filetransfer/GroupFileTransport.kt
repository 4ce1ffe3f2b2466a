/*
 * Moves files between this device and a remote host over plain TCP sockets, with one connection
 * per file in each direction. Each connection starts with a JSON header ended by a blank line,
 * carries the raw file bytes, and is checked with a SHA-256 digest that both sides compare.
 * Uploads read from content URIs, and downloads write into a fresh transfer folder that is
 * committed to storage only after every file has passed its check. A shared cancel flag and the
 * current socket let another thread stop either loop while it is running.
 */
package com.example.vidoclient.group.filetransfer

import android.content.Context
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Holds state for one run of transfers: once cancelled, every later call fails at its first
 * ensureActive check, because the flag is never reset.
 */
class GroupFileTransport {
    /**
     * Read between chunks and bytes so that cancel takes effect between reads, not only when a
     * blocking call returns.
     */
    private val cancelled = AtomicBoolean(false)
    /**
     * Set to the socket in use so cancel can close it, which makes a blocked connect or read on
     * the transfer thread throw.
     */
    private val activeSocket = AtomicReference<Socket?>(null)

    /**
     * Sets the flag before closing the socket, so the transfer thread finds it set when it sees
     * the IOException from the closed socket.
     */
    fun cancel() {
        cancelled.set(true)
        runCatching { activeSocket.get()?.close() }
    }

    private fun ensureActive() {
        if (cancelled.get()) throw IOException("Lượt truyền đã bị hủy")
    }

    private fun <T> connection(host: String, port: Int, body: (Socket) -> T): T {
        ensureActive()
        Socket().let { socket ->
            activeSocket.set(socket)
            return try {
                socket.connect(InetSocketAddress(host, port), 15_000)
                socket.soTimeout = 45_000
                body(socket)
            } finally {
                activeSocket.compareAndSet(socket, null)
                runCatching { socket.close() }
            }
        }
    }

    /**
     * Reads one byte at a time until the bytes read so far end with the delimiter, then parses the
     * text before the delimiter as JSON. For example, with delimiter 10,10 the input {"ok":true}
     * followed by two newlines yields that object. Reading byte by byte leaves any bytes after the
     * delimiter unread in the buffered stream.
     */
    private fun message(input: BufferedInputStream, delimiter: ByteArray): JSONObject {
        val output = ByteArrayOutputStream()
        while (output.size() < 8192) {
            ensureActive()
            val next = input.read()
            if (next < 0) throw EOFException("Máy giáo viên ngắt kết nối trước khi phản hồi")
            output.write(next)
            val current = output.toByteArray()
            // Compares the last delimiter.size bytes of the output with the delimiter.
            if (current.size >= delimiter.size && delimiter.indices.all { current[current.size - delimiter.size + it] == delimiter[it] }) {
                return JSONObject(String(current, 0, current.size - delimiter.size, Charsets.UTF_8))
            }
        }
        throw IOException("Thông tin từ giáo viên vượt giới hạn 8192 byte")
    }

    /**
     * Formats each byte as two lowercase hex digits, so a SHA-256 digest becomes 64 characters.
     */
    private fun digestHex(digest: MessageDigest): String =
        digest.digest().joinToString("") { "%02x".format(it) }

    private fun fileInFolder(folder: File, name: String): File {
        val base = folder.canonicalFile
        val target = File(base, name).canonicalFile
        // Accepts only names that resolve directly inside the folder, so a name such as ../x or
        // a/b is rejected.
        if (target.parentFile != base) throw IOException("Tên tệp không hợp lệ: $name")
        return target
    }

    /**
     * Sends each picked file on its own connection and waits for the host to confirm the file's
     * SHA-256 before moving on to the next one.
     */
    fun upload(
        context: Context,
        host: String,
        port: Int,
        transferId: String,
        token: String,
        files: List<GroupFileStorage.Picked>,
        onProgress: (Int) -> Unit
    ) {
        var completed = 0L
        // Clamping to 1 avoids dividing by zero in the progress formula when the list is empty or
        // all sizes are zero.
        val total = files.sumOf { it.info.size }.coerceAtLeast(1L)
        files.forEachIndexed { index, file ->
            ensureActive()
            val socket = Socket()
            activeSocket.set(socket)
            try {
                socket.connect(InetSocketAddress(host, port), 15_000)
                socket.soTimeout = 45_000
                val out = BufferedOutputStream(socket.getOutputStream(), 262144)
                val input = BufferedInputStream(socket.getInputStream())
                val header = JSONObject()
                    .put("transfer_id", transferId)
                    .put("token", token)
                    .put("file_index", index)
                    .put("filename", file.info.name)
                    .put("size", file.info.size)
                // A blank line ends the header, and the raw file bytes follow on the same stream
                // with no framing.
                out.write((header.toString() + "\n\n").toByteArray(Charsets.UTF_8))
                val digest = MessageDigest.getInstance("SHA-256")
                var sent = 0L
                context.contentResolver.openInputStream(file.uri)?.use { source ->
                    val buffer = ByteArray(262144)
                    while (sent < file.info.size) {
                        ensureActive()
                        // Never reads past the declared size. For example, with size 300000 and
                        // 262144 already sent, only 37856 more bytes are requested.
                        val toRead = minOf(buffer.size.toLong(), file.info.size - sent).toInt()
                        val count = source.read(buffer, 0, toRead)
                        if (count <= 0) throw EOFException("Tệp thay đổi khi đang gửi: ${file.info.name}")
                        out.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        sent += count
                        // Progress is held at 99 or below until the end of the run. For example,
                        // with total 1000, completed 400 and sent 100, it reports 500 * 99 / 1000
                        // = 49.
                        onProgress(((completed + sent) * 99L / total).toInt().coerceIn(0, 99))
                    }
                    // A source that still has bytes after the declared size fails, rather than
                    // sending a truncated file.
                    if (source.read() != -1) throw IOException("Tệp lớn hơn kích thước đã đăng ký")
                } ?: throw IOException("Không mở được tệp ${file.info.name}")
                out.flush()
                // The upload reply ends with a single newline, not a blank line.
                val reply = message(input, byteArrayOf(10))
                if (!reply.optBoolean("ok") || reply.optString("sha256") != digestHex(digest)) {
                    throw IOException(reply.optString("error", "SHA-256 không khớp ở máy giáo viên"))
                }
                completed += file.info.size
            } finally {
                // compareAndSet clears the slot only if it still holds this socket.
                activeSocket.compareAndSet(socket, null)
                runCatching { socket.close() }
            }
        }
        onProgress(100)
    }

    /**
     * Fetches each file in order into a new transfer folder, checks each one against the header
     * and the digest, then commits the folder with the sender and file list.
     */
    fun download(
        context: Context,
        host: String,
        port: Int,
        transferId: String,
        token: String,
        sessionId: String,
        groupId: Int,
        sender: String,
        senderId: String,
        files: List<GroupFileProtocol.FileInfo>,
        onProgress: (Int) -> Unit
    ) {
        val folder = GroupFileStorage.transferFolder(context, sessionId, groupId, transferId)
        // Placed before the try block, so an existing folder fails the call without being deleted
        // by the cleanup below.
        if (!folder.mkdir()) throw IOException("Lượt nhận đã tồn tại")
        var completed = 0L
        val total = files.sumOf { it.size }.coerceAtLeast(1L)
        try {
            files.forEachIndexed { index, expected ->
                ensureActive()
                val socket = Socket()
                activeSocket.set(socket)
                try {
                    socket.connect(InetSocketAddress(host, port), 15_000)
                    socket.soTimeout = 45_000
                    val input = BufferedInputStream(socket.getInputStream(), 262144)
                    val out = BufferedOutputStream(socket.getOutputStream())
                    val request = JSONObject()
                        .put("action", "download")
                        .put("transfer_id", transferId)
                        .put("token", token)
                        .put("file_index", index)
                    out.write((request.toString() + "\n\n").toByteArray(Charsets.UTF_8))
                    out.flush()
                    // The header is read from the same buffered stream used for the file data
                    // below, because bytes that follow the header may already sit in its buffer.
                    val header = message(input, byteArrayOf(10, 10))
                    val sha = header.optString("sha256", "")
                    // The header must match the expected name and size exactly and carry a
                    // 64-character lowercase hex digest, which is the form digestHex produces.
                    if (!header.optBoolean("ok") || header.optString("filename") != expected.name ||
                        header.optLong("size", -1L) != expected.size || !sha.matches(Regex("[0-9a-f]{64}"))
                    ) {
                        throw IOException(header.optString("error", "Thông tin tải tệp không hợp lệ"))
                    }
                    // The 1-based index prefix keeps names distinct, so index 0 with name a.pdf
                    // becomes 01_a.pdf.
                    val target = fileInFolder(folder, String.format(Locale.US, "%02d_%s", index + 1, expected.name))
                    val digest = MessageDigest.getInstance("SHA-256")
                    var received = 0L
                    FileOutputStream(target).use { stream ->
                        val buffer = ByteArray(262144)
                        while (received < expected.size) {
                            ensureActive()
                            val count = input.read(buffer, 0, minOf(buffer.size.toLong(), expected.size - received).toInt())
                            if (count <= 0) throw EOFException("Dữ liệu tệp bị ngắt")
                            stream.write(buffer, 0, count)
                            digest.update(buffer, 0, count)
                            received += count
                            onProgress(((completed + received) * 99L / total).toInt().coerceIn(0, 99))
                        }
                        stream.flush()
                    }
                    if (digestHex(digest) != header.optString("sha256")) {
                        throw IOException("SHA-256 của tệp nhận không khớp")
                    }
                    // After the data, the remote side sends a second blank-line-ended JSON
                    // message, whose delivered_bytes must equal the expected size.
                    val complete = message(input, byteArrayOf(10, 10))
                    if (!complete.optBoolean("ok") || complete.optLong("delivered_bytes", -1L) != expected.size) {
                        throw IOException("Relay chưa xác nhận truyền đủ tệp")
                    }
                } finally {
                    activeSocket.compareAndSet(socket, null)
                    runCatching { socket.close() }
                }
                completed += expected.size
            }
            // A cancel that arrives after the last file still stops the commit.
            ensureActive()
            GroupFileStorage.commit(folder, sessionId, groupId, transferId, sender, senderId, files)
            onProgress(100)
        } catch (error: Exception) {
            // Any failure, including cancellation, removes the partial folder before the exception
            // is rethrown.
            folder.deleteRecursively()
            throw error
        }
    }

}
