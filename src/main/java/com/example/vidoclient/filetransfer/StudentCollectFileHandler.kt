/*
 * Handles teacher commands that list or upload files the student saved through
 * TeacherDownloadStorage. A command string, optionally prefixed with "[CMD]", is normalized and
 * split on "|" into a head and URL-decoded key=value options, and the head selects a list or send
 * command. For a send, the file is matched by exact name and its size is resolved. The handler
 * then opens a TCP connection to the teacher's host and port and writes a UTF-8 JSON header, a
 * blank line and the raw bytes. Validation and socket failures come back as a CollectResult with a
 * message and the transfer id.
 */
package com.example.vidoclient.filetransfer

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URLDecoder
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONObject

object StudentCollectFileHandler {

    /**
     * xferId stays empty when the command could not be parsed.
     */
    data class CollectResult(
        val success: Boolean,
        val message: String,
        val xferId: String = ""
    )

    /**
     * A size of zero or less means unknown, and resolveEntrySize then works it out.
     */
    private data class FileEntry(
        val name: String,
        val size: Long,
        val uri: Uri? = null,
        val file: File? = null
    )

    private data class CollectCommand(
        val type: String,
        val xferId: String,
        val host: String = "",
        val port: Int = 0,
        val fileName: String = ""
    )

    /**
     * Only the head and its trailing pipe are checked after normalizing, and the options are not
     * validated here.
     */
    fun isCollectCommand(commandText: String): Boolean {
        val cmd = normalize(commandText)
        return cmd.startsWith("__collect_list__|") || cmd.startsWith("__collect_send__|")
    }

    /**
     * Returns an empty string when the command does not parse or has no xfer option.
     */
    fun getXferId(commandText: String): String {
        return parseCommand(commandText)?.xferId.orEmpty()
    }

    fun listCollectFiles(context: Context): List<String> {
        return listEntries(context).map { it.name }.sorted()
    }

    fun sendCollectFileToTeacher(
        context: Context,
        commandText: String,
        fallbackHost: String
    ): CollectResult {
        val cmd = parseCommand(commandText)
            ?: return CollectResult(false, "Lệnh thu tệp không hợp lệ")
        if (cmd.type != "send") {
            return CollectResult(false, "Không phải lệnh gửi tệp", cmd.xferId)
        }

        val host = (if (cmd.host.isBlank() || cmd.host == "0.0.0.0") fallbackHost else cmd.host).trim()
        if (host.isBlank()) {
            return CollectResult(false, "Thiếu IP máy giáo viên", cmd.xferId)
        }
        if (cmd.port <= 0) {
            return CollectResult(false, "Port nhận tệp không hợp lệ", cmd.xferId)
        }
        if (cmd.fileName.isBlank()) {
            return CollectResult(false, "Thiếu tên tệp cần thu", cmd.xferId)
        }

        val entry = findEntry(context, cmd.fileName)
            ?: return CollectResult(false, "Không tìm thấy tệp: ${cmd.fileName}", cmd.xferId)
        val actualSize = resolveEntrySize(context, entry)
        // Empty files are rejected as well, because a size of zero is treated as unreadable.
        if (actualSize <= 0L) {
            return CollectResult(false, "Không đọc được dung lượng tệp: ${entry.name}", cmd.xferId)
        }

        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, cmd.port), 10000)
                val output = BufferedOutputStream(socket.getOutputStream())
                // JSON header terminated by a blank line, followed by the raw file bytes
                val header = JSONObject()
                    .put("name", entry.name)
                    .put("size", actualSize)
                    .toString()
                // The header's size is the resolved size, not a count of the bytes actually copied
                // below.
                output.write("$header\n\n".toByteArray(Charsets.UTF_8))
                openInput(context, entry).use { input ->
                    input.copyTo(output, 64 * 1024)
                }
                // Flushing must happen before use closes the socket, or bytes still in the buffer
                // are not sent.
                output.flush()
                CollectResult(true, "Đã gửi tệp cho giáo viên: ${entry.name}", cmd.xferId)
            }
        } catch (e: Exception) {
            CollectResult(false, "Lỗi gửi tệp: ${e.message ?: e.javaClass.simpleName}", cmd.xferId)
        }
    }

    /**
     * A content URI takes precedence over a file, and a null stream from the resolver becomes an
     * exception that the send's catch reports.
     */
    private fun openInput(context: Context, entry: FileEntry): BufferedInputStream {
        val uri = entry.uri
        if (uri != null) {
            return BufferedInputStream(
                context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Không mở được tệp")
            )
        }
        val file = entry.file ?: throw IllegalStateException("Không tìm thấy đường dẫn tệp")
        return BufferedInputStream(file.inputStream())
    }

    private fun resolveEntrySize(context: Context, entry: FileEntry): Long {
        // Sizes are tried in order: the listed size, then the file length, then the storage's
        // sizeOf, then a full read.
        if (entry.size > 0) return entry.size

        entry.file?.let { file ->
            if (file.exists()) {
                val length = file.length()
                if (length > 0) return length
            }
        }

        entry.uri?.let { uri ->
            val length = TeacherDownloadStorage.sizeOf(context, uri)
            if (length > 0) return length
        }

        // As a last resort the whole stream is read to count its bytes, and any error yields 0,
        // which the caller rejects.
        return try {
            var total = 0L
            openInput(context, entry).use { input ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read <= 0) break
                    total += read
                }
            }
            total
        } catch (_: Exception) {
            0L
        }
    }

    private fun findEntry(context: Context, fileName: String): FileEntry? {
        // The match is exact and case-sensitive, and if names repeat the first one wins.
        return listEntries(context).firstOrNull { it.name == fileName }
    }

    private fun listEntries(context: Context): List<FileEntry> {
        return TeacherDownloadStorage.listFiles(context)
            .map { entry ->
                FileEntry(
                    name = entry.name,
                    size = entry.size,
                    uri = entry.uri
                )
            }
    }

    private fun parseCommand(commandText: String): CollectCommand? {
        val command = normalize(commandText)
        // For example, "[CMD] __collect_send__|xfer=7|port=5000|file=a%20b.txt" gives type "send",
        // xferId "7", port 5000 and fileName "a b.txt", with the host left empty.
        val parts = command.split("|")
        val head = parts.firstOrNull()?.trim().orEmpty()
        val opts = linkedMapOf<String, String>()

        parts.drop(1).forEach { part ->
            val idx = part.indexOf("=")
            // Parts with no "=" or starting with "=" are skipped, and a repeated key keeps its
            // last value.
            if (idx <= 0) return@forEach
            val key = part.substring(0, idx).trim().lowercase(Locale.ROOT)
            val value = part.substring(idx + 1).trim()
            opts[key] = decode(value)
        }

        return when (head) {
            "__collect_list__" -> CollectCommand(
                type = "list",
                xferId = opts["xfer"].orEmpty()
            )

            "__collect_send__" -> CollectCommand(
                type = "send",
                xferId = opts["xfer"].orEmpty(),
                host = opts["host"].orEmpty(),
                port = opts["port"]?.toIntOrNull() ?: 0,
                fileName = opts["file"].orEmpty()
            )

            else -> null
        }
    }

    private fun normalize(commandText: String): String {
        val trimmed = commandText.trim()
        return if (trimmed.startsWith("[CMD]")) {
            trimmed.removePrefix("[CMD]").trim()
        } else {
            trimmed
        }
    }

    private fun decode(value: String): String {
        return try {
            // URLDecoder turns "+" into a space, and a malformed percent escape throws, so the raw
            // value is kept.
            URLDecoder.decode(value, "UTF-8")
        } catch (_: Exception) {
            value
        }
    }
}
