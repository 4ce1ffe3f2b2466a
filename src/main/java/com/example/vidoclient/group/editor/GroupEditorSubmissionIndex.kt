/*
 * Finds what group members have submitted to the leader by walking the stored receipts for the
 * session and group, and reading the sender_id from the received.json that sits beside each
 * receipt's .vgroupdoc files. submittedNames() returns member names only. scan() also reads the
 * package bytes, checks them with GroupEditorPackage.decode, and gathers warnings. Both functions
 * act only for the session leader and skip senders that are the leader or not members.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import com.example.vidoclient.group.filetransfer.GroupFileStorage
import com.example.vidoclient.group.session.GroupWireProtocol
import org.json.JSONObject
import java.io.File

internal object GroupEditorSubmissionIndex {

    data class Submission(val authorId: String, val name: String, val bytes: ByteArray)
    data class Scan(val submissions: List<Submission>, val warnings: List<String>)

    fun submittedNames(context: Context, session: GroupWireProtocol.Session): List<String> {
        /**
         * A non-leader gets an empty list rather than the exception that scan() throws.
         */
        if (!session.isLeader || session.selfId != session.leaderId) return emptyList()
        val members = session.members.associateBy { it.id }
        /**
         * The set drops repeat receipts from one sender and keeps names in first-seen order.
         */
        val senderIds = LinkedHashSet<String>()
        GroupFileStorage.list(context, session.sessionId, session.groupId).forEach { receipt ->
            val document = receipt.files.firstOrNull {
                it.displayName.endsWith(".vgroupdoc", ignoreCase = true)
            } ?: return@forEach
            // A missing parent directory or unreadable metadata skips this receipt without any
            // warning.
            val senderId = try {
                val metadata = File(requireNotNull(document.localFile.parentFile), "received.json")
                JSONObject(metadata.readText(Charsets.UTF_8)).optString("sender_id")
            } catch (_: Exception) {
                return@forEach
            }
            if (senderId != session.selfId && members.containsKey(senderId)) {
                senderIds.add(senderId)
            }
        }
        return senderIds.mapNotNull { members[it]?.name }
    }

    fun scan(context: Context, session: GroupWireProtocol.Session): Scan {
        require(session.isLeader && session.selfId == session.leaderId) {
            "Chỉ nhóm trưởng được xem bài nộp của nhóm"
        }
        val members = session.members.associateBy { it.id }
        val selected = mutableMapOf<String, Submission>()
        // Marks each sender on its first listed receipt, so later receipts from the same sender
        // are ignored even when the first one held no decodable document.
        val accepted = mutableSetOf<String>()
        val warnings = mutableListOf<String>()
        GroupFileStorage.list(context, session.sessionId, session.groupId).forEach { receipt ->
            val documents = receipt.files.filter {
                it.displayName.endsWith(".vgroupdoc", ignoreCase = true)
            }
            if (documents.isEmpty()) return@forEach
            val metadataFile = documents.first().localFile.parentFile
                ?.let { File(it, "received.json") } ?: return@forEach
            val senderId = try {
                JSONObject(metadataFile.readText(Charsets.UTF_8)).optString("sender_id")
            } catch (_: Exception) {
                warnings += "Một lượt nhận thiếu thông tin người gửi"
                return@forEach
            }
            // Senders that are not in the member list are skipped without a warning.
            val member = members[senderId] ?: return@forEach
            if (senderId != session.selfId && accepted.add(senderId)) {
                var added = false
                // Newest document first; stop at the first one that decodes.
                for (document in documents.asReversed()) {
                    try {
                        // Upper bound is 55 MB.
                        require(document.size in 1L..GroupEditorPackage.MAX_PACKAGE) {
                            "Tệp .vgroupdoc vượt giới hạn 55 MB"
                        }
                        val bytes = document.localFile.readBytes()
                        // decode only validates the package against the session, group and sender;
                        // its result is discarded and the raw bytes are kept.
                        GroupEditorPackage.decode(bytes, Triple(session.sessionId, session.groupId, senderId))
                        selected[senderId] = Submission(senderId, member.name, bytes)
                        added = true
                    } catch (error: Exception) {
                        // Each failed document adds a warning even when an older one decodes
                        // afterwards, so a scan with a successful submission can still carry
                        // warnings.
                        warnings += "${member.name}: ${error.message ?: "Tệp .vgroupdoc không hợp lệ"}"
                        continue
                    }
                    break
                }
                if (!added && documents.isNotEmpty() && warnings.isEmpty()) {
                    warnings += "${member.name}: Không đọc được tài liệu đã nộp"
                }
            }
        }
        // Throws only when nothing decoded and some warning exists; with no usable receipts it
        // returns an empty Scan.
        if (selected.isEmpty() && warnings.isNotEmpty()) {
            throw IllegalArgumentException("Có tệp .vgroupdoc đã nhận nhưng không hợp lệ: ${warnings.first()}")
        }
        // At most five warnings are returned, and submissions follow the order in which senders
        // were first selected.
        return Scan(selected.values.toList(), warnings.take(5))
    }
}
