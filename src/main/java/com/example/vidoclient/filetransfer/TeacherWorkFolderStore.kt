/*
 * Keeps one user-picked document-tree folder, stored as a URI string in private shared
 * preferences, and performs file operations inside it through DocumentFile. saveTreeUri has to run
 * first. Every other call resolves the folder through getTreeUri and then getRoot, and returns
 * null, an empty list, false or 0 when nothing is saved or the lookup fails. Exceptions from the
 * storage provider are swallowed rather than passed on. Concurrent findOrCreateFile calls are
 * serialized on the object, so one call's look-up-then-create step is not interleaved with
 * another's.
 */
package com.example.vidoclient.filetransfer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import androidx.documentfile.provider.DocumentFile
import java.util.Locale

object TeacherWorkFolderStore {
    private const val PREF_NAME = "vido_teacher_work_folder"
    private const val KEY_TREE_URI = "tree_uri"

    fun hasFolder(context: Context): Boolean {
        return getTreeUri(context) != null && getRoot(context) != null
    }

    fun saveTreeUri(context: Context, uri: Uri) {
        // The persistable grant keeps read/write access after the app restarts; if taking it
        // fails, the failure is ignored and the URI is saved anyway.
        try {
            context.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
            )
        } catch (_: SecurityException) {
        } catch (_: Exception) {
        }
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_TREE_URI, uri.toString())
            .apply()
    }

    fun getTreeUri(context: Context): Uri? {
        val raw = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .getString(KEY_TREE_URI, "")
            ?.trim()
            .orEmpty()
        // The default "" and a whitespace-only value both mean that no folder has been chosen.
        if (raw.isBlank()) return null
        return try {
            Uri.parse(raw)
        } catch (_: Exception) {
            null
        }
    }

    fun getRoot(context: Context): DocumentFile? {
        val treeUri = getTreeUri(context) ?: return null
        return try {
            DocumentFile.fromTreeUri(context, treeUri)
        } catch (_: Exception) {
            null
        }
    }

    fun clearFiles(context: Context) {
        val root = getRoot(context) ?: return
        try {
            root.listFiles().forEach { file ->
                try {
                    // Only plain files are deleted, and subfolders are left alone; a failure on
                    // one file does not stop the loop.
                    if (file.isFile) file.delete()
                } catch (_: Exception) {
                }
            }
        } catch (_: Exception) {
        }
    }

    @Synchronized
    fun findOrCreateFile(
        context: Context,
        fileName: String,
        mimeType: String
    ): DocumentFile? {
        val root = getRoot(context) ?: return null
        // A blank name becomes "teacher_file"; the lookup below is an exact, case-sensitive match
        // on files only.
        val cleanName = fileName.trim().ifBlank { "teacher_file" }
        val safeMime = mimeType.ifBlank { "*/*" }

        try {
            // An existing file is returned as it is, without comparing its MIME type to mimeType.
            root.listFiles().firstOrNull { it.isFile && it.name == cleanName }?.let {
                return it
            }
        } catch (_: Exception) {
        }

        return try {
            root.createFile(safeMime, cleanName)
        } catch (_: Exception) {
            null
        }
    }

    fun listFiles(context: Context): List<DocumentFile> {
        val root = getRoot(context) ?: return emptyList()
        return try {
            root.listFiles()
                .filter { file ->
                    val name = file.name ?: ""
                    // Nameless entries and dot-prefixed names are skipped; the sort uses
                    // Locale.ROOT lowercase, so "b.pdf" and "A.doc" order as "A.doc", "b.pdf"
                    // whatever the device language.
                    file.isFile && name.isNotBlank() && !name.startsWith(".")
                }
                .sortedBy { (it.name ?: "").lowercase(Locale.ROOT) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * First tries the provider's SIZE column, then the asset descriptor's length; a missing, zero
     * or negative value falls through, so a return of 0 means the size is unknown or the file is
     * empty.
     */
    fun sizeOf(context: Context, uri: Uri): Long {
        try {
            context.contentResolver.query(
                uri,
                arrayOf(OpenableColumns.SIZE),
                null,
                null,
                null
            )?.use { cursor ->
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                if (cursor.moveToFirst() && sizeIndex >= 0) {
                    cursor.getLong(sizeIndex).takeIf { it > 0L }?.let { return it }
                }
            }
        } catch (_: Exception) {
        }

        try {
            context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
                if (descriptor.length > 0L) return descriptor.length
            }
        } catch (_: Exception) {
        }

        return 0L
    }
}
