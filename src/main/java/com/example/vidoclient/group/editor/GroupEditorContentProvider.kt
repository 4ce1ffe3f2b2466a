package com.example.vidoclient.group.editor

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * ContentProvider cấp URI chỉ đọc cho tệp .vgroupdoc/.pdf trong kho trình soạn thảo.
 *
 * Chỉ phục vụ tệp đã đăng ký qua [publish], còn nằm trong kho và chưa hết hạn.
 */
class GroupEditorContentProvider : ContentProvider() {

    /**
     * path is canonical at publish time, name is the display name reported to clients whatever the
     * real file name is, and ts is the publish time in milliseconds.
     */
    private data class Entry(val path: String, val name: String, val ts: Long)

    override fun onCreate() = true

    private fun lookup(uri: Uri): Pair<File, Entry> {
        // Only URIs with exactly one segment, the token, are accepted.
        if (uri.pathSegments.size != 1) throw FileNotFoundException("Đường dẫn không hợp lệ")
        val token = uri.lastPathSegment
        // A missing token means it was never published, was purged by a later publish, or was lost
        // when the process restarted.
        val entry = registered[token] ?: throw FileNotFoundException("Vé tệp đã hết hạn")
        val ctx = context ?: throw FileNotFoundException("Thiếu context")
        // Tệp phải nằm trong kho trình soạn thảo, còn tồn tại và chưa hết hạn.
        val root = GroupEditorDraftStore.root(ctx).canonicalFile
        val f = File(entry.path).canonicalFile
        // The path is made canonical again at read time; the trailing separator keeps a sibling
        // such as /x/drafts2/f from passing for root /x/drafts.
        if (!f.path.startsWith(root.path + File.separator) || !f.isFile
            || System.currentTimeMillis() - entry.ts > TTL_MS
        ) {
            throw FileNotFoundException("Tệp không còn hợp lệ")
        }
        return f to entry
    }

    override fun getType(uri: Uri): String {
        val (_, entry) = lookup(uri)
        return when {
            // The type follows the display name, not the file contents, so ".vgroupdoc" is
            // reported as octet-stream.
            entry.name.endsWith(".pdf") -> "application/pdf"
            else -> "application/octet-stream"
        }
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor {
        val (file, entry) = lookup(uri)
        // A null projection gives the two default columns; requested columns that are not
        // recognized come back as null.
        val cols = projection?.toList() ?: listOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(cols.toTypedArray())
        val row = cols.map { col ->
            when (col) {
                OpenableColumns.DISPLAY_NAME -> entry.name
                // The size is read now, so it can differ from the size checked at publish.
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        }
        cursor.addRow(row)
        return cursor
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("Chỉ cho phép đọc")
        val (file, _) = lookup(uri)
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    // The provider is read-only.
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * 2 × 60 × 60 × 1000 = 7,200,000 ms, two hours.
         */
        private const val TTL_MS = 2 * 60 * 60 * 1000L
        /** token → entry, chỉ giữ trong bộ nhớ. */
        private val registered = ConcurrentHashMap<String, Entry>()

        /**
         * Đăng ký [file] và trả về URI `content://` tạm thời để đọc.
         * Chỉ chấp nhận tệp nằm trong kho trình soạn thảo.
         */
        @Throws(IOException::class)
        fun publish(context: Context, file: File, name: String): Uri {
            // Size must be 1 byte to 512 MiB (536,870,912 bytes); each failed require throws
            // IllegalArgumentException, while canonicalFile can throw IOException.
            require(file.isFile && file.length() in 1..(512L * 1024 * 1024))
            require(name.endsWith(".vgroupdoc") || name.endsWith(".pdf"))
            val root = GroupEditorDraftStore.root(context).canonicalFile
            val f = file.canonicalFile
            require(f.path.startsWith(root.path + File.separator)) { "Tệp không thuộc kho trình soạn thảo" }
            val now = System.currentTimeMillis()
            // Expired entries are removed only here; lookup refuses them but leaves them in the
            // map.
            registered.entries.removeAll { now - it.value.ts > TTL_MS }
            // A random UUID without hyphens, 32 hex characters; publishing the same file twice
            // gives two independent tokens.
            val token = UUID.randomUUID().toString().replace("-", "")
            registered[token] = Entry(f.path, name, now)
            return Uri.Builder()
                .scheme("content")
                .authority(context.packageName + ".groupeditor")
                .appendPath(token)
                .build()
        }
    }
}
