/*
 * Keeps group editor documents as encoded files under the app's files directory. Drafts live at a
 * path hashed from session, group and author, so load finds the draft that save wrote when the
 * session's selfId equals the document's authorId. Every write goes through atomicWrite.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.session.GroupWireProtocol
import java.io.File
import java.security.MessageDigest

object GroupEditorDraftStore {
    fun root(context: Context): File = File(context.filesDir, "group/editor").apply { mkdirs() }

    fun load(context: Context, session: GroupWireProtocol.Session): GroupEditorPackage.Document? {
        val file = path(context, session.sessionId, session.groupId, session.selfId)
        if (!file.isFile) return null
        val size = file.length()
        // Empty files and files over 57,671,680 bytes throw before any bytes are read.
        require(size in 1L until 57671681L)
        return GroupEditorPackage.decode(file.readBytes(), Triple(session.sessionId, session.groupId, session.selfId))
    }

    fun save(context: Context, doc: GroupEditorPackage.Document): File {
        val bytes = GroupEditorPackage.encode(doc)
        return atomicWrite(path(context, doc.sessionId, doc.groupId, doc.authorId), bytes)
    }

    fun publishedCopy(context: Context, doc: GroupEditorPackage.Document): File {
        // The file name is fixed, so each publish replaces the previous outbox copy for that
        // session and author.
        val out = File(File(root(context), "outbox/${hash(doc.sessionId + doc.authorId)}"), "Bai_soan_thao.vgroupdoc")
        return atomicWrite(out, GroupEditorPackage.encode(doc))
    }

    private fun path(context: Context, sessionId: String, groupId: Int, authorId: String): File {
        require(sessionId.isNotBlank() && groupId > 0 && authorId.isNotBlank())
        // NUL separators keep fields apart: without them, session "a", group 12 and session "a1",
        // group 2 would both hash "a123x" for author "3x".
        val name = hash(sessionId + "\u0000" + groupId + "\u0000" + authorId) + ".vgroupdoc"
        return File(root(context), "drafts/$name")
    }

    // Writes to a synced temp file in the same directory, then renames it over the target.
    fun atomicWrite(file: File, data: ByteArray): File {
        // mkdirs returns false when the directory already exists, hence the isDirectory fallback.
        require(file.parentFile?.mkdirs() == true || file.parentFile?.isDirectory == true)
        val temp = File.createTempFile(".vido-", ".tmp", file.parentFile)
        try {
            temp.outputStream().use { it.write(data); it.fd.sync() }
            require(temp.renameTo(file)) { "Không lưu được bản nháp an toàn" }
        } finally {
            // After a successful rename this finds nothing to delete; on failure it removes the
            // leftover temp file.
            temp.delete()
        }
        return file
    }

    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // Gives 64 lowercase hex characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
