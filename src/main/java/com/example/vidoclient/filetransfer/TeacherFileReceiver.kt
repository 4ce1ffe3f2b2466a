/*
 * Downloads a file named in a text command and reports how it may be opened. The command is
 * normalized, split into a URL and key=value options, and parsed into a private request.
 * receiveFromTeacher streams the HTTP body into a temp file in the cache, checks its length, and
 * hands it to TeacherDownloadStorage to save. It returns a ReceiveResult carrying the saved Uri,
 * the MIME type and the open flags. getOpenPolicy and openReceivedFile read that result; only
 * non-editable files get a view-only chooser. The object holds nothing but constants, so its
 * methods can be called in any order.
 */
package com.example.vidoclient.filetransfer

import android.app.DownloadManager
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLDecoder
import java.util.Locale

object TeacherFileReceiver {

    /**
     * Built by getAckInfo even when the command does not parse, so a reply can always be sent.
     */
    data class AckInfo(
        val xferId: String,
        val fileName: String
    )

    /**
     * Must start the command once an optional "[CMD]" wrapper is removed; the fields after it are
     * separated by '|'.
     */
    private const val COMMAND_PREFIX = "__file_download__|"
    private const val APP_FOLDER = "VIDO Class Manager"
    private const val RECEIVER_FOLDER = "TeacherFileReceiver"

    /**
     * SHOW_EDIT_NOTICE makes openReceivedFile launch nothing, so the caller can show its own
     * notice instead.
     */
    enum class OpenPolicy {
        NONE,
        SHOW_EDIT_NOTICE,
        OPEN_VIEW_ONLY
    }

    data class ReceiveResult(
        val success: Boolean,
        val message: String,
        val uri: Uri? = null,
        val file: File? = null,
        val fileName: String = "",
        val mimeType: String = "*/*",
        val openFile: Boolean = false,
        val openFolder: Boolean = false,
        val relativeFolder: String = ""
    )

    private data class DownloadRequest(
        val url: String,
        val fileName: String,
        val xferId: String,
        val clear: Boolean,
        val openFile: Boolean,
        val openFolder: Boolean
    )

    fun getWorkFolderDisplayPath(context: Context): String {
        return "Bộ nhớ trong/Tải về/$APP_FOLDER/$RECEIVER_FOLDER"
    }

    /**
     * Falls back to an empty xferId when parsing fails. A parsed command without xfer gets
     * "teacher_files" from parseCommand instead.
     */
    fun getAckInfo(commandText: String): AckInfo {
        val request = parseCommand(commandText)
        return AckInfo(
            xferId = request?.xferId ?: "",
            fileName = request?.fileName ?: "teacher_file"
        )
    }

    /**
     * For example, a successful "report.docx" with open=1 gives SHOW_EDIT_NOTICE, while
     * "photo.png" gives OPEN_VIEW_ONLY.
     */
    fun getOpenPolicy(result: ReceiveResult): OpenPolicy {
        if (!result.success) return OpenPolicy.NONE
        if (!result.openFile && !result.openFolder) return OpenPolicy.NONE
        return if (isEditableFile(result.fileName, result.mimeType)) {
            OpenPolicy.SHOW_EDIT_NOTICE
        } else {
            OpenPolicy.OPEN_VIEW_ONLY
        }
    }

    fun isTeacherFileCommand(commandText: String): Boolean {
        return normalize(commandText).startsWith(COMMAND_PREFIX)
    }

    fun receiveFromTeacher(context: Context, commandText: String): ReceiveResult {
        val request = parseCommand(commandText)
            ?: return ReceiveResult(false, "Lệnh nhận tệp không hợp lệ")

        // The sanitized name is used for both the MIME guess and the saved file, never the raw
        // option value.
        val safeName = sanitizeFileName(request.fileName)

        // Chỉ chọn thư mục làm việc: Bộ nhớ trong/Tải về/VIDO Class Manager/TeacherFileReceiver
        val relativeFolder = Environment.DIRECTORY_DOWNLOADS +
                "/$APP_FOLDER/$RECEIVER_FOLDER"

        // Declared outside the try so the finally block can release both, even after an early
        // return.
        var conn: HttpURLConnection? = null
        var temp: File? = null

        return try {
            // Used as scratch space for the download; the finally block deletes it whether or not
            // the save succeeded.
            temp = File.createTempFile("vido_rx_", ".part", context.cacheDir)

            conn = URL(request.url).openConnection() as HttpURLConnection
            conn.connectTimeout = 12_000
            conn.readTimeout = 120_000
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            conn.setRequestProperty("User-Agent", "VIDO-Android-Student")

            // Reading responseCode sends the request; a non-2xx early return still passes through
            // finally.
            val code = conn.responseCode
            if (code !in 200..299) {
                return ReceiveResult(false, "Không tải được tệp: HTTP $code")
            }

            // Chosen before the body is read, from the name first and the Content-Type header
            // second.
            val detectedMime = guessMimeType(
                fileName = safeName,
                serverContentType = conn.contentType
            )

            conn.inputStream.use { input ->
                temp.outputStream().use { output ->
                    input.copyTo(output, bufferSize = 64 * 1024)
                }
            }

            // This is -1 when the server sends no length, so the check is skipped. If the header
            // says 1000 bytes but 800 arrived, the result is a failure and nothing is saved.
            val expectedSize = conn.contentLengthLong
            if (expectedSize >= 0 && temp.length() != expectedSize) {
                return ReceiveResult(false, "Tệp tải chưa đủ dữ liệu: $safeName")
            }

            val savedFile = TeacherDownloadStorage.saveFile(
                context,
                safeName,
                detectedMime,
                temp
            )

            // Runs only after saveFile returned, and passes the new file's Uri along with the
            // request.
            if (request.clear) {
                TeacherDownloadStorage.clearFiles(context, savedFile.uri)
            }

            // file is left null, so callers must locate the saved copy through uri alone.
            ReceiveResult(
                success = true,
                message = "Đã nhận tệp: ${savedFile.name}\nLưu tại Bộ nhớ trong/Tải về/VIDO Class Manager/TeacherFileReceiver",
                uri = savedFile.uri,
                file = null,
                fileName = savedFile.name,
                mimeType = detectedMime,
                openFile = request.openFile,
                openFolder = request.openFolder,
                relativeFolder = relativeFolder
            )
        } catch (e: Exception) {
            // Catches any exception, including one from the storage calls, and reports its message
            // or else its class name.
            ReceiveResult(
                success = false,
                message = "Lỗi nhận tệp: ${e.message ?: e.javaClass.simpleName}"
            )
        } finally {
            // Wrapped in runCatching so a cleanup error cannot replace the result already chosen.
            runCatching { conn?.disconnect() }
            runCatching { temp?.delete() }
        }
    }

    /**
     * Returns true only when the view-only chooser was actually started.
     */
    fun openReceivedFile(context: Context, result: ReceiveResult): Boolean {
        return when (getOpenPolicy(result)) {
            OpenPolicy.NONE -> false
            OpenPolicy.SHOW_EDIT_NOTICE -> false
            OpenPolicy.OPEN_VIEW_ONLY -> openFileViewOnly(context, result)
        }
    }

    fun openFileViewOnly(context: Context, result: ReceiveResult): Boolean {
        val uri = result.uri ?: return false
        val mimeType = result.mimeType
            .takeIf { it.isNotBlank() && it != "*/*" }
            ?: guessMimeType(result.fileName, null)

        return try {
            val viewIntent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                putExtra(Intent.EXTRA_STREAM, uri)
                // The Uri is placed in data, EXTRA_STREAM and ClipData so the read-permission
                // grant reaches whichever app is picked.
                clipData = ClipData.newUri(
                    context.contentResolver,
                    "VIDO Teacher File View Only",
                    uri
                )
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets this start from a non-Activity context.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            val chooser = Intent.createChooser(viewIntent, "Mở file chế độ xem").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }

            context.startActivity(chooser)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Opens the system downloads list, not the receiver subfolder itself.
     */
    fun openWorkFolder(context: Context): Boolean {
        return try {
            val intent = Intent(DownloadManager.ACTION_VIEW_DOWNLOADS).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Checks the extension first, then the MIME type. For example, "notes" with "text/plain" gives
     * true, and "a.pdf" with "application/pdf" gives false.
     */
    fun isEditableFile(fileName: String, mimeType: String): Boolean {
        val ext = fileName.substringAfterLast('.', "")
            .lowercase(Locale.ROOT)
            .trim()

        val editableByExt = setOf(
            "doc", "docx",
            "xls", "xlsx",
            "ppt", "pptx",
            "odt", "ods", "odp",
            "txt", "rtf", "csv", "md",
            "json", "xml", "html", "htm",
            "css", "js", "kt", "java", "py", "c", "cpp", "h", "php", "sql"
        )

        if (ext in editableByExt) return true

        val mime = mimeType.lowercase(Locale.ROOT).trim()
        if (mime.startsWith("text/")) return true

        return mime == "application/msword" ||
                mime == "application/vnd.ms-excel" ||
                mime == "application/vnd.ms-powerpoint" ||
                mime == "application/rtf" ||
                mime == "application/vnd.openxmlformats-officedocument.wordprocessingml.document" ||
                mime == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" ||
                mime == "application/vnd.openxmlformats-officedocument.presentationml.presentation" ||
                mime == "application/vnd.oasis.opendocument.text" ||
                mime == "application/vnd.oasis.opendocument.spreadsheet" ||
                mime == "application/vnd.oasis.opendocument.presentation"
    }

    private fun parseCommand(commandText: String): DownloadRequest? {
        val command = normalize(commandText)
        if (!command.startsWith(COMMAND_PREFIX)) return null

        val body = command.removePrefix(COMMAND_PREFIX)
        val parts = body.split("|")
        // The URL is the first field, so it cannot contain '|'.
        val url = parts.getOrNull(0)?.trim().orEmpty()
        if (url.isBlank()) return null

        val options = mutableMapOf<String, String>()
        parts.drop(1).forEach { part ->
            val idx = part.indexOf('=')
            // idx > 0 drops parts without '=' or with an empty key; a repeated key keeps its last
            // value.
            if (idx > 0) {
                val key = part.substring(0, idx).trim().lowercase(Locale.ROOT)
                // Values are URL-decoded, so "+" becomes a space; undecodable input is kept as is.
                val value = decode(part.substring(idx + 1).trim())
                options[key] = value
            }
        }

        return DownloadRequest(
            url = url,
            fileName = options["name"]?.takeIf { it.isNotBlank() } ?: fileNameFromUrl(url) ?: "teacher_file",
            xferId = options["xfer"]?.takeIf { it.isNotBlank() } ?: "teacher_files",
            clear = toBool(options["clear"]),
            openFile = toBool(options["open"]),
            openFolder = toBool(options["open_dir"])
        )
    }

    private fun normalize(commandText: String): String {
        val command = commandText.trim()
        return if (command.startsWith("[CMD]")) {
            command.removePrefix("[CMD]").trim()
        } else {
            command
        }
    }

    /**
     * Null, blank and any other word count as false.
     */
    private fun toBool(value: String?): Boolean {
        val normalized = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        return normalized == "1" ||
                normalized == "true" ||
                normalized == "yes" ||
                normalized == "on"
    }

    private fun decode(value: String): String {
        return try {
            URLDecoder.decode(value, "UTF-8")
        } catch (_: Exception) {
            value
        }
    }

    /**
     * Returns null for a malformed URL or a path ending in '/'.
     */
    private fun fileNameFromUrl(rawUrl: String): String? {
        return try {
            val url = URL(rawUrl)
            url.path.substringAfterLast('/').takeIf { it.isNotBlank() }?.let { decode(it) }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * For example, "a/b:c.txt" becomes "a_b_c.txt". take(160) runs last, so a long name can lose
     * its extension.
     */
    private fun sanitizeFileName(name: String): String {
        return name
            .replace(Regex("[\\\\/:*?\"<>|]"), "_")
            .replace(Regex("\\s+"), " ")
            .trim()
            .ifBlank { "teacher_file" }
            .take(160)
    }

    private fun guessMimeType(fileName: String, serverContentType: String?): String {
        val ext = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        when (ext) {
            "doc" -> return "application/msword"
            "docx" -> return "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            "xls" -> return "application/vnd.ms-excel"
            "xlsx" -> return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            "ppt" -> return "application/vnd.ms-powerpoint"
            "pptx" -> return "application/vnd.openxmlformats-officedocument.presentationml.presentation"
            "pdf" -> return "application/pdf"
            "txt" -> return "text/plain"
        }

        // Parameters such as "; charset=utf-8" are removed before use.
        val server = serverContentType
            ?.substringBefore(';')
            ?.trim()
            ?.takeIf { it.isNotBlank() && it != "application/octet-stream" }

        if (server != null) return server

        val fromExt = MimeTypeMap.getSingleton()
            .getMimeTypeFromExtension(ext)
            .orEmpty()

        return fromExt.ifBlank {
            URLConnection.guessContentTypeFromName(fileName) ?: "*/*"
        }
    }
}
