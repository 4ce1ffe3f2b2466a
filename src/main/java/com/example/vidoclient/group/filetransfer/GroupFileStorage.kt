/*
 * Stores group file transfers on the device: it checks files picked for sending, lays out folders
 * for received transfers, seals a finished transfer with a receipt, and reads those receipts back.
 * Received data lives under filesDir/group/received_files/<session>/nhom_<group>/<transfer>, each
 * file saved as a two-digit 1-based index, an underscore and its name. A transfer appears in list
 * or history only after commit has written received.json. list checks each receipt against the
 * files on disk again, so a folder with a missing, resized or renamed file is left out.
 */
package com.example.vidoclient.group.filetransfer

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.io.IOException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object GroupFileStorage {
    data class Picked(val uri: Uri, val info: GroupFileProtocol.FileInfo)
    data class Stored(val displayName: String, val localFile: File, val size: Long)
    data class Received(val transferId: String, val sender: String, val sessionId: String, val groupId: Int, val receivedAt: Long, val files: List<Stored>)

    /**
     * Throws on the first bad URI, so the caller gets either the full list or an exception, never
     * a partial list. The running total builds up across the map; for example, two files of 0.9 GB
     * and 1.2 GB each pass the per-file limit, but the second fails the total check.
     */
    fun inspect(context: Context, uris: List<Uri>): List<Picked> {
        require(uris.size in 1..GroupFileProtocol.MAX_FILES) { "Chọn từ 1 đến 50 tệp" }
        var total = 0L
        return uris.map { uri ->
            val cursor = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)
            var name: String? = null
            var size: Long? = null
            cursor?.use {
                if (it.moveToFirst()) {
                    val nameIndex = it.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                    val sizeIndex = it.getColumnIndex(OpenableColumns.SIZE)
                    if (nameIndex >= 0 && !it.isNull(nameIndex)) name = it.getString(nameIndex)
                    if (sizeIndex >= 0 && !it.isNull(sizeIndex)) size = it.getLong(sizeIndex)
                }
            }
            // The `!!` is needed because `size` is a captured var assigned inside the `use`
            // lambda, which prevents a smart cast. The descriptor length is used only when the
            // provider gives no size or a negative one.
            if (size == null || size!! < 0L) {
                size = context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { if (it.length >= 0) it.length else null }
            }
            val safeName = name ?: error("Không đọc được tên tệp")
            require(GroupFileProtocol.validName(safeName)) { "Tên tệp không hợp lệ: $safeName" }
            val safeSize = size ?: error("Không xác định được dung lượng: $safeName")
            require(safeSize in 0L..GroupFileProtocol.MAX_FILE_BYTES) { "Tệp vượt giới hạn 1 GB: $safeName" }
            total += safeSize
            require(total <= GroupFileProtocol.MAX_TOTAL_BYTES) { "Tổng dung lượng vượt 2 GB" }
            Picked(uri, GroupFileProtocol.FileInfo(safeName, safeSize))
        }
    }

    fun transferFolder(context: Context, sessionId: String, groupId: Int, transferId: String): File {
        require(GroupFileProtocol.validId(sessionId) && GroupFileProtocol.validId(transferId) && groupId > 0)
        val folder = File(context.filesDir, "group/received_files/$sessionId/nhom_$groupId")
        // mkdirs first: when two transfers arrive together, the other may create the folder between the two calls.
        require(folder.mkdirs() || folder.isDirectory) { "Không tạo được kho tệp nhóm" }
        // The transfer directory itself is not created here. The returned path has the layout that
        // list reads.
        return File(folder, transferId)
    }

    /**
     * Each expected file must already be in `folder` as, for example, "01_a.pdf" for index 0, with
     * exactly its announced size. The receipt is written only when every file matches.
     */
    fun commit(folder: File, sessionId: String, groupId: Int, transferId: String, senderName: String, senderId: String, files: List<GroupFileProtocol.FileInfo>) {
        val entries = JSONArray()
        files.forEachIndexed { index, info ->
            val stored = String.format(Locale.US, "%02d_%s", index + 1, info.name)
            val local = File(folder, stored)
            require(local.isFile && local.length() == info.size) { "Tệp nhận chưa đủ: ${info.name}" }
            entries.put(JSONObject().put("name", info.name).put("stored", stored).put("size", info.size))
        }
        val receipt = JSONObject().put("version", 1).put("session_id", sessionId).put("group_id", groupId).put("transfer_id", transferId)
            .put("sender_name", senderName.take(200)).put("sender_id", senderId).put("received_at", System.currentTimeMillis())
            .put("files", entries)
        // The receipt goes to a .part file and is then renamed, so readers see either no
        // received.json or a complete one. list ignores the .part file.
        val part = File(folder, "received.json.part")
        part.writeText(receipt.toString(), Charsets.UTF_8)
        require(part.renameTo(File(folder, "received.json"))) { "Không ghi được phiếu nhận tệp" }
    }

    fun list(context: Context, sessionId: String, groupId: Int): List<Received> {
        if (!GroupFileProtocol.validId(sessionId) || groupId < 1) return emptyList()
        val root = File(context.filesDir, "group/received_files/$sessionId/nhom_$groupId")
        return root.listFiles().orEmpty().filter { it.isDirectory && !it.isSymbolicLink && GroupFileProtocol.validId(it.name) }.mapNotNull { folder ->
            runCatching {
                val receiptFile = File(folder, "received.json")
                // Reading stops if the receipt is over 128 KiB, before its text is loaded into
                // memory.
                if (!receiptFile.isFile || receiptFile.length() > 131072L) return@runCatching null
                val root = JSONObject(receiptFile.readText(Charsets.UTF_8))
                // The ids inside the receipt must match the folder it sits in, so a receipt copied
                // into another session, group or transfer folder is dropped.
                if (root.optString("session_id") != sessionId || root.optInt("group_id") != groupId || root.optString("transfer_id") != folder.name) return@runCatching null
                val entries = root.optJSONArray("files") ?: return@runCatching null
                if (entries.length() !in 1..GroupFileProtocol.MAX_FILES) return@runCatching null
                val files = (0 until entries.length()).map { index ->
                    val entry = entries.getJSONObject(index)
                    val name = entry.getString("name")
                    val stored = entry.getString("stored")
                    // `stored` must be rebuilt exactly from index and name, for example index 1
                    // and "b.txt" give "02_b.txt". Any other value is refused instead of being
                    // used as a path.
                    if (!GroupFileProtocol.validName(name) || stored != String.format(Locale.US, "%02d_%s", index + 1, name)) {
                        throw IOException("Tên tệp sai")
                    }
                    val local = File(folder, stored)
                    val size = entry.getLong("size")
                    // Any IOException or JSON error in an entry is caught by runCatching, so the
                    // whole transfer is dropped, not just that file.
                    if (!local.isFile || local.isSymbolicLink || local.length() != size) throw IOException("Tệp không còn tồn tại")
                    Stored(name, local, size)
                }
                Received(folder.name, root.optString("sender_name", "Học viên"), sessionId, groupId, root.optLong("received_at"), files)
            }.getOrNull()
        }.sortedByDescending { it.receivedAt }
    }

    fun history(context: Context): List<Received> {
        val root = File(context.filesDir, "group/received_files")
        // The scan is bounded at 150 session folders, and up to 100 group folders in each, with
        // the results merged newest first.
        return root.listFiles().orEmpty().filter { it.isDirectory && !it.isSymbolicLink && GroupFileProtocol.validId(it.name) }.take(150).flatMap { sessionDir ->
            sessionDir.listFiles().orEmpty().filter { it.isDirectory && !it.isSymbolicLink && it.name.matches(Regex("nhom_[1-9][0-9]*")) }
                .take(100)
                .flatMap { list(context, sessionDir.name, it.name.removePrefix("nhom_").toIntOrNull() ?: return@flatMap emptyList()) }
        }.sortedByDescending { it.receivedAt }
    }

    fun export(context: Context, file: File, destination: Uri) {
        require(file.isFile && file.length() <= GroupFileProtocol.MAX_FILE_BYTES)
        // The elvis only fires when the resolver returns no stream. Mode "w" writes the
        // destination from the start.
        context.contentResolver.openOutputStream(destination, "w")?.use { output ->
            file.inputStream().use { it.copyTo(output, 64 * 1024) }
        } ?: throw IOException("Không ghi được tệp vào vị trí đã chọn")
    }

    // Entries whose status cannot be read are treated as links.
    private val File.isSymbolicLink: Boolean
        get() = try { OsConstants.S_IFLNK == (Os.lstat(absolutePath).st_mode and OsConstants.S_IFMT) } catch (_: Exception) { true }
}
