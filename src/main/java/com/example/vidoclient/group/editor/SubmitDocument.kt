/*
 * Submits the document to the group leader in two stages. First, a published archive is built on
 * the IO dispatcher. Then it is exposed through the content provider and handed to the file
 * session manager. Each stage reports its own failure message, and a send is marked pending only
 * when the feedback check accepts the transfer state.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import androidx.compose.runtime.MutableState
import com.example.vidoclient.group.filetransfer.GroupFileSessionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun submitDocument(
    context: Context,
    doc: GroupEditorPackage.Document,
    submissionPending: MutableState<Boolean>,
    message: MutableState<String>,
) {
    runCatching {
        withContext(Dispatchers.IO) { publishDraftCopy(context, doc) }
    }.onSuccess { archive ->
        runCatching {
            val uri = GroupEditorContentProvider.publish(
                context,
                archive,
                "Bai_soan_thao.vgroupdoc",
            )
            GroupFileSessionManager.startSend(context, "submit_to_leader", listOf(uri), emptyList())
        }.onSuccess {
            // Reads the manager's state right after startSend returns, so the check sees whatever
            // that call left there.
            val transfer = GroupFileSessionManager.state.value
            if (GroupEditorSubmissionFeedback.accepted(transfer, "submit_to_leader")) {
                submissionPending.value = true
                message.value = "Đang nộp bài; chờ nhóm trưởng nhận đủ tệp..."
            } else {
                // Falls back to a fixed text when the transfer state carries a blank message.
                message.value = transfer.message.ifBlank { "Không bắt đầu được lượt nộp" }
            }
        }.onFailure {
            message.value = "Không bắt đầu nộp bài: ${it.message}"
        }
    }.onFailure {
        message.value = "Không chuẩn bị được bài nộp: ${it.message}"
    }
}
