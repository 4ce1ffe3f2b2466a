/*
 * Sends a file chosen through a content URI to the teacher machine over a plain TCP socket and
 * reports the outcome as a SendResult instead of throwing. sendFileToTeacher picks a display name,
 * copies the content into a cache file so its exact size is known, then writes a JSON header, a
 * blank line and the raw bytes, and reads one reply line. Any exception on the way becomes a
 * failed result, and the cache copy is deleted in finally on every path.
 */
package com.example.vidoclient.filetransfer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.charset.StandardCharsets
import org.json.JSONObject

object StudentFileSender {
    /**
     * The receiving side must listen on this fixed port, because the connect call below targets no
     * other.
     */
    private const val STUDENT_SEND_FILE_PORT = 19091

    data class SendResult(val ok: Boolean, val message: String)

    fun sendFileToTeacher(
        context: Context,
        uri: Uri,
        teacherIp: String,
        studentName: String,
        clientId: String
    ): SendResult {
        var tempFile: File? = null
        try {
            // Name order: provider display name first, then the URI's last path segment, then a
            // timestamped fallback that ends in ".m4a".
            var displayName = getDisplayName(context, uri)
            if (displayName == null) {
                displayName = uri.lastPathSegment?.substringAfterLast("/")
                if (displayName.isNullOrBlank()) {
                    displayName = "android_file_" + System.currentTimeMillis() + ".m4a"
                }
            }

            // Copying first gives an exact byte count for the header's "size", which the receiver
            // needs in order to know where the file ends.
            tempFile = copyUriToTempFile(context, uri, displayName)
            val fileSize = tempFile.length()
            // An empty or unreadable copy is rejected before any connection is opened.
            if (fileSize <= 0L) {
                return SendResult(false, "Tệp rỗng hoặc không đọc được dung lượng")
            }

            Socket().use { socket ->
                socket.connect(InetSocketAddress(teacherIp, STUDENT_SEND_FILE_PORT), 8000)
                socket.soTimeout = 60000

                val header = JSONObject()
                header.put("filename", displayName)
                header.put("size", fileSize)

                val student = JSONObject()
                student.put("name", studentName)
                student.put("display", studentName)
                student.put("computer", "Android")
                student.put("client_id", clientId)
                header.put("student", student)

                // JSON header ends with a blank line; the raw file bytes follow
                val output = BufferedOutputStream(socket.getOutputStream())
                output.write(header.toString().toByteArray(StandardCharsets.UTF_8))
                // JSONObject.toString() escapes newlines inside values, so this blank line is the
                // first one in the stream and cleanly marks where the header ends.
                output.write("\n\n".toByteArray(StandardCharsets.UTF_8))

                BufferedInputStream(FileInputStream(tempFile)).use { input ->
                    val buffer = ByteArray(64 * 1024)
                    var read: Int
                    while (input.read(buffer).also { read = it } > 0) {
                        output.write(buffer, 0, read)
                    }
                }
                output.flush()

                val reader = BufferedReader(
                    InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8),
                    8192
                )
                // If the peer closes without replying, readLine gives null, which turns into ""
                // and so into a failure result.
                val answer = reader.readLine() ?: ""
                if (answer.startsWith("OK")) {
                    return SendResult(true, "Đã gửi tệp: " + displayName)
                }
                return SendResult(false, "Máy giáo viên báo lỗi: " + answer)
            }
        } catch (e: Exception) {
            return SendResult(false, "Gửi tệp thất bại: " + (e.message ?: e.javaClass.simpleName))
        } finally {
            if (tempFile != null) {
                try { tempFile.delete() } catch (_: Exception) {}
            }
        }
    }

    /**
     * Each run of reserved path characters becomes one underscore, so "a/b:c.txt" turns into
     * "a_b_c.txt". The millisecond prefix keeps repeated sends of the same name apart.
     */
    private fun copyUriToTempFile(context: Context, uri: Uri, originalName: String): File {
        val dir = File(context.cacheDir, "send_files")
        if (!dir.exists()) dir.mkdirs()
        val safeName = originalName.replace(Regex("[\\\\/:*?\"<>|]+"), "_")
        val temp = File(dir, System.currentTimeMillis().toString() + "_" + safeName)
        val input = context.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("Không mở được tệp đã chọn")
        input.use { source ->
            FileOutputStream(temp).use { output ->
                source.copyTo(output)
            }
        }
        return temp
    }

    /**
     * Any query error, a missing column or an empty cursor yields null, which makes the caller
     * fall back.
     */
    private fun getDisplayName(context: Context, uri: Uri): String? {
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                val column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (column >= 0 && cursor.moveToFirst()) return cursor.getString(column)
            }
        } catch (_: Exception) {}
        return null
    }
}
