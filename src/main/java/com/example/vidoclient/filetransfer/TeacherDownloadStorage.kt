/*
 * Saves files received from a teacher into the shared Downloads collection, under a fixed app
 * folder, through MediaStore on Android 10 and later. saveFile copies a local file there, either
 * overwriting a visible entry with the same cleaned name or inserting a new pending entry and then
 * publishing it. It then records the entry's content Uri in private shared preferences. listFiles
 * reads the folder back and keeps entries owned by this package or recorded earlier, and
 * clearFiles deletes what listFiles returns and drops their records. The mutating calls and the
 * record helpers synchronize on this object.
 */
package com.example.vidoclient.filetransfer

import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException

internal object TeacherDownloadStorage {
    /**
     * This preference file holds, under the key below, the set of Uri strings this app created, so
     * listFiles can admit entries whose owner column does not name this package.
     */
    private const val PREF_NAME = "vido_download_storage"
    private const val PREF_OWNED_URIS = "owned_download_uris"

    private const val APP_DIR = "VIDO Class Manager"
    private const val RECEIVE_DIR = "TeacherFileReceiver"
    /**
     * The folder path ends with a slash, for example "Download/VIDO Class
     * Manager/TeacherFileReceiver/", and the same string is written by saveFile and matched by
     * listFiles.
     */
    private val relativePath: String
        get() = "${Environment.DIRECTORY_DOWNLOADS}/$APP_DIR/$RECEIVE_DIR/"

    const val DISPLAY_PATH = "Bộ nhớ trong/Tải về/$APP_DIR/$RECEIVE_DIR"

    /**
     * size is 0 when neither metadata nor the stream gives a length.
     */
    data class StoredFile(val name: String, val uri: Uri, val size: Long)

    private fun requireAndroid10() {
        // Lưu vào Tải về dựa trên MediaStore.Downloads, chỉ có từ Android 10.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            throw IOException(
                "Tự lưu vào Tải về bằng MediaStore cần Android 10 trở lên. " +
                    "Thiết bị Android 9 trở xuống cần cơ chế quyền lưu trữ riêng."
            )
        }
    }

    /**
     * Every insert and the Uri prefix check in listFiles use this Downloads collection on the
     * primary external volume.
     */
    private fun collection(): Uri {
        requireAndroid10()
        return MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
    }

    /**
     * toSet copies the stored set, because the instance returned by getStringSet must not be
     * modified in place.
     */
    private fun rememberedUris(context: Context): Set<String> =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getStringSet(PREF_OWNED_URIS, emptySet())
            .orEmpty()
            .toSet()

    @Synchronized
    private fun rememberUri(context: Context, uri: Uri) {
        // This is a read-modify-write on a fresh set under the object lock, so two concurrent
        // saves cannot drop each other's entry.
        val values = rememberedUris(context).toMutableSet()
        values += uri.toString()
        // commit writes synchronously, so the record is stored before saveFile returns its result.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(PREF_OWNED_URIS, values)
            .commit()
    }

    @Synchronized
    private fun forgetUri(context: Context, uri: Uri) {
        val values = rememberedUris(context).toMutableSet()
        values -= uri.toString()
        // apply writes asynchronously, which is enough because a missed removal only leaves a
        // stale string that listFiles skips.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putStringSet(PREF_OWNED_URIS, values)
            .apply()
    }

    /**
     * Two passes are made: a folder query, then a lookup of each remembered Uri that the query did
     * not return. An entry survives only if it has a visible name, sits in the folder, is not
     * pending and can be opened.
     */
    fun listFiles(context: Context): List<StoredFile> {
        requireAndroid10()
        val projection = arrayOf(
            MediaStore.Downloads._ID,
            MediaStore.Downloads.DISPLAY_NAME,
            MediaStore.Downloads.SIZE,
            MediaStore.Downloads.RELATIVE_PATH,
            MediaStore.Downloads.OWNER_PACKAGE_NAME,
            MediaStore.Downloads.IS_PENDING
        )
        // Keyed by Uri string, so the second pass can skip Uris already found.
        val result = linkedMapOf<String, StoredFile>()
        val resolver = context.contentResolver
        val source = collection()
        val knownUris = rememberedUris(context)

        // A null cursor throws IOException; an empty folder simply yields an empty list.
        resolver.query(
            source,
            projection,
            "${MediaStore.Downloads.RELATIVE_PATH} = ?",
            arrayOf(relativePath),
            "${MediaStore.Downloads.DISPLAY_NAME} ASC"
        )?.use { cursor ->
            val idIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads._ID)
            val nameIndex = cursor.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(MediaStore.Downloads.SIZE)
            val pathIndex = cursor.getColumnIndex(MediaStore.Downloads.RELATIVE_PATH)
            val ownerIndex = cursor.getColumnIndex(MediaStore.Downloads.OWNER_PACKAGE_NAME)
            val pendingIndex = cursor.getColumnIndex(MediaStore.Downloads.IS_PENDING)
            while (cursor.moveToNext()) {
                val name = cursor.getString(nameIndex).orEmpty()
                // Bỏ qua tên trống và tệp ẩn.
                if (name.isBlank() || name.startsWith(".")) continue
                val folder = (if (pathIndex >= 0) cursor.getString(pathIndex) else null).orEmpty()
                // The path is compared again with trailing slashes trimmed, so
                // "…/TeacherFileReceiver" and "…/TeacherFileReceiver/" count as the same folder.
                if (folder.trimEnd('/') != relativePath.trimEnd('/')) continue
                val uri = ContentUris.withAppendedId(source, cursor.getLong(idIndex))
                val owner = (if (ownerIndex >= 0) cursor.getString(ownerIndex) else null).orEmpty()
                val rememberedByApp = uri.toString() in knownUris
                // Files that other apps placed in the same folder are hidden unless their Uri was
                // recorded by this app.
                if (owner != context.packageName && !rememberedByApp) continue
                val pending = if (pendingIndex >= 0) cursor.getInt(pendingIndex) else 0
                if (pending != 0) continue
                // Opening the stream is the readability probe; a null stream or any exception
                // counts as unreadable and the row is skipped.
                val readable = runCatching {
                    resolver.openInputStream(uri)?.use { true } == true
                }.getOrDefault(false)
                if (!readable) continue
                // A missing or null SIZE column gives 0, not an error.
                val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else 0L
                result[uri.toString()] = StoredFile(name, uri, size)
            }
        } ?: throw IOException("Không truy vấn được thư mục nhận tệp VIDO")

        // Bổ sung các Uri app đã ghi nhớ mà truy vấn theo thư mục không trả về.
        knownUris.forEach { value ->
            if (value in result) return@forEach
            // Unparseable strings are skipped rather than removed from preferences.
            val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return@forEach
            if (uri.authority != source.authority) return@forEach
            // Chỉ nhận Uri thuộc đúng collection Downloads.
            if (!(uri.path ?: "").startsWith("${source.path.orEmpty().trimEnd('/')}/")) return@forEach
            try {
                resolver.query(
                    uri,
                    arrayOf(
                        MediaStore.Downloads.DISPLAY_NAME,
                        MediaStore.Downloads.SIZE,
                        MediaStore.Downloads.RELATIVE_PATH,
                        MediaStore.Downloads.IS_PENDING
                    ),
                    null,
                    null,
                    null
                )?.use { owned ->
                    if (owned.moveToFirst()) {
                        val name = owned.getString(
                            owned.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)
                        )
                        val folder = owned.getString(
                            owned.getColumnIndexOrThrow(MediaStore.Downloads.RELATIVE_PATH)
                        ).orEmpty()
                        // getColumnIndex returns -1 when the column is absent, and that case is
                        // treated as not pending.
                        val pending = owned.getColumnIndex(MediaStore.Downloads.IS_PENDING)
                        if (name.isNullOrBlank() || name.startsWith(".")) return@use
                        // Bỏ qua Uri nằm ngoài thư mục nhận hiện tại.
                        if (folder.trimEnd('/') != relativePath.trimEnd('/')) return@use
                        if (pending != -1 && owned.getInt(pending) != 0) return@use
                        // A null stream skips the entry, while an exception from opening falls to
                        // the catch below.
                        resolver.openInputStream(uri)?.use { } ?: return@use
                        val sizeIndex = owned.getColumnIndex(MediaStore.Downloads.SIZE)
                        val size = if (sizeIndex >= 0 && !owned.isNull(sizeIndex)) {
                            owned.getLong(sizeIndex)
                        } else {
                            0L
                        }
                        result[value] = StoredFile(name, uri, size)
                    }
                }
            } catch (error: Exception) {
                // One failing record is logged and skipped, so it cannot fail the whole listing.
                Log.w("VIDO_COLLECT", "$value", error)
            }
        }
        // Sorting on the lowercased name merges both passes, so "b.pdf" follows "A.pdf".
        return result.values.sortedBy { it.name.lowercase() }
    }

    /**
     * The metadata SIZE is tried first; a null or non-positive value falls back to the descriptor
     * length. Since an unknown descriptor length is negative, the result is 0 when neither source
     * gives a positive length.
     */
    fun sizeOf(context: Context, uri: Uri): Long {
        context.contentResolver.query(
            uri,
            arrayOf(MediaStore.Downloads.SIZE),
            null,
            null,
            null
        )?.use { cursor ->
            val index = cursor.getColumnIndex(MediaStore.Downloads.SIZE)
            if (index >= 0 && cursor.moveToFirst() && !cursor.isNull(index)) {
                val size = cursor.getLong(index)
                if (size > 0L) return size
            }
        }
        // Khi metadata không có kích thước, lấy độ dài qua file descriptor.
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
            val length = descriptor.length
            if (length > 0L) return length
        }
        return 0L
    }

    /**
     * Deletes every entry listFiles returns except preserveUri and returns the total row count.
     * The first failed delete throws, leaving earlier deletions done and their records already
     * forgotten.
     */
    @Synchronized
    fun clearFiles(context: Context, preserveUri: Uri? = null): Int {
        // Xoá mọi tệp trong thư mục nhận, trừ tệp có Uri bằng preserveUri.
        val files = listFiles(context).filter { it.uri != preserveUri }
        var deleted = 0
        files.forEach {
            val count = context.contentResolver.delete(it.uri, null, null)
            if (count <= 0) throw IOException("Không xóa được tệp cũ: ${it.name}")
            deleted += count
            forgetUri(context, it.uri)
        }
        return deleted
    }

    @Synchronized
    fun saveFile(
        context: Context,
        requestedName: String,
        mimeType: String,
        source: File
    ): StoredFile {
        requireAndroid10()
        if (!source.isFile) throw IOException("Không tìm thấy tệp đã tải về")
        // The characters \ / : * ? " < > | become "_", so "bai:1/2.pdf" turns into "bai_1_2.pdf",
        // and a blank result becomes "teacher_file".
        val safeName = requestedName.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim().ifBlank { "teacher_file" }
        val resolver = context.contentResolver
        // Only entries visible to listFiles can be overwritten; a same-named file from another app
        // leads to a new insert instead.
        val existing = listFiles(context).firstOrNull { it.name == safeName }
        val destination: Uri
        // cleanupUri is non-null only for a freshly inserted entry; it decides both the publish
        // step and deletion on failure, so an overwritten existing file is never deleted here.
        var cleanupUri: Uri? = null
        if (existing != null) {
            // Ghi đè tệp cùng tên đã có thay vì tạo bản trùng.
            destination = existing.uri
        } else {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, safeName)
                put(MediaStore.Downloads.MIME_TYPE, mimeType.ifBlank { "application/octet-stream" })
                put(MediaStore.Downloads.RELATIVE_PATH, relativePath)
                // The entry stays pending, hidden from other apps, until the copy finishes and the
                // flag is cleared below.
                put(MediaStore.Downloads.IS_PENDING, 1)
            }
            destination = resolver.insert(collection(), values)
                ?: throw IOException("Không tạo được tệp trong thư mục Tải về VIDO")
            cleanupUri = destination
        }
        try {
            // Mode "wt" truncates, so overwriting a longer old file leaves none of its trailing
            // bytes.
            resolver.openOutputStream(destination, "wt")?.use { output ->
                FileInputStream(source).use { input -> input.copyTo(output, 64 * 1024) }
                output.flush()
            } ?: throw IOException("Không ghi được tệp vào thư mục Tải về")
            if (cleanupUri != null) {
                val ready = ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }
                val published = resolver.update(destination, ready, null, null)
                if (published <= 0) throw IOException("Không hoàn tất được tệp trong thư mục Tải về")
            }
            // The name is read back because the stored DISPLAY_NAME can differ from safeName; a
            // blank or unreadable value falls back to safeName.
            val finalName = resolver.query(
                destination,
                arrayOf(MediaStore.Downloads.DISPLAY_NAME),
                null,
                null,
                null
            )?.use { cursor ->
                val index = cursor.getColumnIndex(MediaStore.Downloads.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) cursor.getString(index) else null
            }?.takeIf { it.isNotBlank() } ?: safeName
            rememberUri(context, destination)
            return StoredFile(finalName, destination, sizeOf(context, destination))
        } catch (error: Exception) {
            // Only a new entry is removed, any error from the delete is ignored, and the original
            // exception is rethrown.
            cleanupUri?.let { runCatching { resolver.delete(it, null, null) } }
            throw error
        }
    }
}
