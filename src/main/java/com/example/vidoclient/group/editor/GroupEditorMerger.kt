/*
 * Combines the current leader's own editor document with the submissions received from group
 * members, keeps the result on disk, and renders it as one HTML page. collect builds one part per
 * author. save writes the parts and an author order into a new generation directory. load reads
 * that directory back through current.json and checks every part again. mergeHtml renders a
 * Snapshot in its stored order. Every public method first passes requireLeader, and every path
 * that gathers part bytes caps their running total at MAX_TOTAL_BYTES.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import android.text.TextUtils
import com.example.vidoclient.group.session.GroupWireProtocol
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object GroupEditorMerger {
    data class Part(
        val authorId: String,
        val name: String,
        val bytes: ByteArray,
    )

    data class Snapshot(
        val parts: List<Part>,
        val order: List<String>,
    )

    /**
     * This is 220 MiB, or 230,686,720 bytes, and it is checked against a running sum of part
     * sizes.
     */
    const val MAX_TOTAL_BYTES = 220L * 1024L * 1024L

    private fun requireLeader(session: GroupWireProtocol.Session) {
        // All three conditions must hold: the session flag is set, selfId equals leaderId, and
        // selfId is listed among the members.
        require(session.isLeader && session.selfId == session.leaderId && session.members.any { it.id == session.selfId }) {
            "Chỉ nhóm trưởng hiện tại được ghép tài liệu"
        }
    }

    fun collect(
        context: Context,
        s: GroupWireProtocol.Session,
        leaderDoc: GroupEditorPackage.Document,
    ): List<Part> {
        requireLeader(s)
        // The infix `to` nests as ((sessionId, groupId), authorId), so the leader document must
        // match this session, this group and the leader's own id.
        require(leaderDoc.sessionId to leaderDoc.groupId to leaderDoc.authorId ==
            s.sessionId to s.groupId to s.selfId)
        val index = GroupEditorSubmissionIndex.scan(context, s)
        // A LinkedHashMap keeps first-insertion order. A repeated author replaces the value but
        // keeps its original position, while total still counts the bytes of every submission.
        val parts = linkedMapOf<String, Part>()
        var total = 0L
        index.submissions.forEach { submission ->
            total += submission.bytes.size.toLong()
            require(total <= MAX_TOTAL_BYTES) { "Tổng bài nhận vượt 220 MB" }
            parts[submission.authorId] = Part(submission.authorId, submission.name, submission.bytes)
        }
        val encoded = GroupEditorPackage.encode(leaderDoc)
        // The leader's encoded document is counted on top of all submissions before it is stored.
        require(total + encoded.size <= MAX_TOTAL_BYTES) { "Bản ghép vượt 220 MB" }
        val name = s.members.firstOrNull { it.id == s.selfId }?.name ?: "Nhóm trưởng"
        // If a submission already arrived under selfId, the leader's own document replaces it in
        // that same position. Otherwise it goes last.
        parts[s.selfId] = Part(s.selfId, "$name (Nhóm trưởng)", encoded)
        return parts.values.toList()
    }

    private fun digest(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // The result is 64 lowercase hex characters, two per digest byte.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun digestBytes(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }

    private fun folder(context: Context, session: GroupWireProtocol.Session): File {
        // NUL separators keep the fields apart, so session "a" with group 12 cannot collide with
        // session "a1" with group 2. Each leader, session and group gets its own folder.
        val identity = "${session.sessionId}\u0000${session.groupId}\u0000${session.selfId}"
        return File(GroupEditorDraftStore.root(context), "merges/${digest(identity)}")
    }

    fun save(
        context: Context,
        s: GroupWireProtocol.Session,
        parts: List<Part>,
        order: List<String>,
    ) {
        requireLeader(s)
        // Authors must be unique and order must be a permutation of them. For authors [A, B], the
        // order [B, A] passes, while [A, A] or [A, C] fails.
        require(parts.isNotEmpty() && parts.map { it.authorId }.toSet() == order.toSet() &&
            order.size == parts.size && parts.size == parts.map { it.authorId }.distinct().size)
        var total = 0L
        parts.forEach { part ->
            require(s.members.any { it.id == part.authorId })
            // The decoded document is not kept. The call only checks each part against this
            // session, this group and its own author id.
            GroupEditorPackage.decode(part.bytes, Triple(s.sessionId, s.groupId, part.authorId))
            total += part.bytes.size.toLong()
            require(total <= MAX_TOTAL_BYTES)
        }
        val root = folder(context, s)
        // Each save goes into a fresh generation directory; current.json is switched to it last.
        val generation = UUID.randomUUID().toString().replace("-", "")
        val staging = File(root, generation)
        // mkdirs returns false if the directory already exists, so an existing generation is never
        // reused.
        require(staging.mkdirs())
        val manifestParts = JSONArray()
        parts.forEachIndexed { index, part ->
            val filename = String.format(Locale.US, "part_%03d.vgroupdoc", index + 1)
            GroupEditorDraftStore.atomicWrite(File(staging, filename), part.bytes)
            manifestParts.put(JSONObject()
                .put("author_id", part.authorId)
                .put("name", part.name)
                .put("filename", filename)
                .put("sha256", digestBytes(part.bytes)))
        }
        GroupEditorDraftStore.atomicWrite(File(staging, "manifest.json"), JSONObject()
            .put("version", 1)
            .put("session_id", s.sessionId)
            .put("group_id", s.groupId)
            .put("leader_id", s.selfId)
            .put("parts", manifestParts)
            .put("order", JSONArray(order))
            .toString()
            .toByteArray(Charsets.UTF_8))
        // load only follows the generation named here, so a staging directory written before this
        // step is never read.
        GroupEditorDraftStore.atomicWrite(File(root, "current.json"), JSONObject()
            .put("version", 1)
            .put("generation", generation)
            .toString()
            .toByteArray(Charsets.UTF_8))
        // Older generations are no longer referenced.
        root.listFiles()
            ?.filter { it.isDirectory && it.name != generation }
            ?.forEach { it.deleteRecursively() }
    }

    fun load(context: Context, s: GroupWireProtocol.Session): Snapshot? {
        requireLeader(s)
        val root = folder(context, s)
        val pointer = File(root, "current.json")
        // null means nothing has been saved for this leader, session and group.
        if (!pointer.isFile) return null
        val generation = JSONObject(pointer.readText()).optString("generation")
        // Only the 32-hex name that save writes is accepted, so the generation resolves to a
        // directory directly under root.
        require(Regex("[0-9a-f]{32}").matches(generation))
        val staging = File(root, generation)
        val manifest = JSONObject(File(staging, "manifest.json").readText())
        // Missing fields fall back to "" or 0, which then fail the comparison unless the session
        // itself holds those values.
        require(manifest.optString("session_id") == s.sessionId &&
            manifest.optInt("group_id") == s.groupId &&
            manifest.optString("leader_id") == s.selfId)
        val records = manifest.getJSONArray("parts")
        val parts = (0 until records.length()).map { index ->
            val record = records.getJSONObject(index)
            val expected = String.format(Locale.US, "part_%03d.vgroupdoc", index + 1)
            // A record whose filename does not match its position fails here.
            require(record.getString("filename") == expected)
            val bytes = File(staging, expected).readBytes()
            // The file's bytes must hash to the SHA-256 recorded in the manifest when the part was
            // saved.
            require(digestBytes(bytes) == record.getString("sha256"))
            val author = record.getString("author_id")
            GroupEditorPackage.decode(bytes, Triple(s.sessionId, s.groupId, author))
            Part(author, record.getString("name"), bytes)
        }
        val orderArray = manifest.getJSONArray("order")
        val order = (0 until orderArray.length()).map { orderArray.getString(it) }
        require(order.size == parts.size && order.toSet() == parts.map { it.authorId }.toSet())
        return Snapshot(parts, order)
    }

    fun mergeHtml(s: GroupWireProtocol.Session, snapshot: Snapshot): String {
        requireLeader(s)
        val byAuthor = snapshot.parts.associateBy { it.authorId }
        // associateBy keeps one part per author, so the order must name exactly those authors,
        // once each.
        require(snapshot.order.size == byAuthor.size && snapshot.order.toSet() == byAuthor.keys)
        val body = StringBuilder()
        var images = 0
        // Headings are numbered from 1. The image count is cumulative across parts, so the 400
        // limit applies to the whole merge.
        snapshot.order.forEachIndexed { index, author ->
            val part = byAuthor[author] ?: error("Thiếu tài liệu")
            val doc = GroupEditorPackage.decode(part.bytes, Triple(s.sessionId, s.groupId, author))
            images += doc.images.size
            require(images <= 400) { "Bản ghép vượt 400 ảnh" }
            val inner = GroupEditorPackage.innerBody(GroupEditorPackage.renderHtml(doc))
            body.append("<h2 style='color:#1e3e63;margin-top:16px'>")
                .append(index + 1).append(". ")
                .append(TextUtils.htmlEncode(part.name.take(120)))
                .append("</h2><div>").append(inner)
                .append("</div><hr style='border:0;border-top:1px solid #ccd6e0'/>")
        }
        val result = "<!DOCTYPE html><html><head><meta charset='utf-8'/></head>" +
            "<body style=\"font-family:'Segoe UI',sans-serif;font-size:11pt\">$body</body></html>"
        // The limit is 32 MiB, or 33,554,432 bytes of UTF-8, and it is checked on the finished
        // page.
        require(result.toByteArray(Charsets.UTF_8).size <= 32 * 1024 * 1024) {
            "Bản xem trước quá lớn trên Android; hãy giảm số lượng/kích thước ảnh"
        }
        return result
    }
}
