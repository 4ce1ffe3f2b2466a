/*
 * Shows a group leader the member submissions received for the current session and lets them
 * reorder the parts, preview the merged result in a read-only WebView, and export it as a PDF. The
 * PDF is either saved through the system "create document" picker or sent to the teacher through
 * GroupFileSessionManager. Each action first checks canUseSession and the shared busy flag, sets
 * busy, and runs its file work on Dispatchers.IO in the composition's coroutine scope. A
 * submission sets awaitingSubmission, and an effect that watches the file-transfer state later
 * turns the transfer's outcome into a dialog or a status line.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.vidoclient.group.filetransfer.GroupFileSessionManager
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.session.GroupWireProtocol
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GroupEditorMergeScreen(
    session: GroupWireProtocol.Session,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fileState by GroupFileSessionManager.state.collectAsState()
    // merge, previewHtml and awaitingSubmission are keyed on the session's three ids, so switching
    // to another session starts them fresh. busy, status and the preview flags are remembered
    // without keys and carry over.
    val merge = remember(session.sessionId, session.groupId, session.selfId) {
        mutableStateOf<GroupEditorMerger.Snapshot?>(null)
    }
    val previewHtml = remember(session.sessionId, session.groupId, session.selfId) {
        mutableStateOf("")
    }
    // This holds the WebView created for the current preview. It is set in the AndroidView factory
    // and cleared whenever a new snapshot replaces the old one.
    val previewWeb = remember { mutableStateOf<WebView?>(null) }
    val previewReady = remember { mutableStateOf(false) }
    val previewVisible = remember { mutableStateOf(false) }
    val sortVisible = remember { mutableStateOf(false) }
    val awaitingSubmission = remember(session.sessionId, session.groupId, session.selfId) {
        mutableStateOf(false)
    }
    val submissionFeedback = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val status = remember { mutableStateOf("") }
    // This carries the exported PDF from produce(false) to the picker callback, because the
    // launcher only passes back the chosen Uri.
    val versionToExport = remember { mutableStateOf<File?>(null) }
    val saveVersionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { targetUri: Uri? ->
        val pdf = versionToExport.value
        // The file is cleared before the null checks, so a cancelled picker leaves no stale PDF
        // behind for the next launch.
        versionToExport.value = null
        if (pdf == null || targetUri == null) {
            return@rememberLauncherForActivityResult
        }
        scope.launch {
            savePdfToUri(context, pdf, targetUri, status)
        }
    }

    // Both the session this screen was opened with and the live store state must show this device
    // as leader of the same session, group and self id. A null store state fails the check. It
    // reads the store on every call, so it is also re-checked after async work finishes.
    fun canUseSession(): Boolean {
        val current = GroupSessionStore.state.value
        return session.isLeader &&
            current?.isLeader == true &&
            current.sessionId == session.sessionId &&
            current.groupId == session.groupId &&
            current.selfId == session.selfId &&
            current.leaderId == session.selfId
    }

    // Any preview was rendered from the old order, so it is dropped along with its WebView. The
    // user must open the preview again to see the new snapshot.
    fun replaceSnapshot(next: GroupEditorMerger.Snapshot) {
        merge.value = next
        previewWeb.value = null
        previewHtml.value = ""
        previewReady.value = false
        previewVisible.value = false
        status.value = ""
    }

    // busy is set before launching, so repeated taps are ignored while a refresh runs. busy is
    // cleared before the result is handled, which lets replaceSnapshot and the follow-up checks
    // run with the UI already re-enabled.
    fun refreshMerge() {
        if (!canUseSession() || busy.value || fileState.busy) return
        busy.value = true
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    refreshSnapshot(context, session, merge)
                }
            }
            busy.value = false
            result.onSuccess { snapshot ->
                replaceSnapshot(snapshot)
                // The leader's own id is never listed as missing. When nobody is missing, the
                // status stays empty, since replaceSnapshot has just cleared it.
                val received = snapshot.parts.map { it.authorId }.toSet()
                // For example, with members A (self), B and C and parts only from B, received is
                // {B}, so missing is [C] and the status names C.
                val missing = session.members.filterNot { member ->
                    received.contains(member.id) || member.id == session.selfId
                }
                if (missing.isNotEmpty()) {
                    status.value = "Đã lưu ${snapshot.parts.size} bài. Chưa có bài của: " +
                        missing.joinToString { it.name }
                }
            }
            // On failure the previous snapshot stays in merge and only the status changes.
            result.exceptionOrNull()?.let {
                status.value = "Không cập nhật được bài nhận: ${it.message}"
            }
        }
    }

    // The HTML is built from the snapshot as it is when the button is pressed. On success the sort
    // panel is hidden and previewReady stays false until the WebView reports that it has loaded.
    fun openMergedPreview() {
        val snapshot = merge.value ?: return
        if (!canUseSession() || busy.value) return
        busy.value = true
        status.value = "Đang dựng bản xem trước..."
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    renderPreviewHtml(session, snapshot)
                }
            }
            busy.value = false
            result.onSuccess { html ->
                previewHtml.value = html
                previewVisible.value = true
                sortVisible.value = false
                previewReady.value = false
                // The WebView's load callback compares status against this exact text, so the two
                // strings must stay identical.
                status.value = "Đang tải bản xem trước..."
            }
            result.exceptionOrNull()?.let {
                status.value = "Không mở được bản xem trước: ${it.message}"
            }
        }
    }

    // Swaps the author with its neighbour delta places away. For example, with order [A, B, C],
    // moving C by -1 gives index 2 and target 1, so the new order is [A, C, B]. An unknown author
    // (indexOf gives -1) or a move past either end returns without change.
    fun moveSubmission(author: String, delta: Int) {
        val current = merge.value ?: return
        if (!canUseSession() || busy.value || fileState.busy) return
        val index = current.order.indexOf(author)
        val target = index + delta
        if (index !in current.order.indices || target !in current.order.indices) return
        val nextOrder = current.order.toMutableList()
        java.util.Collections.swap(nextOrder, index, target)
        // The reordered copy is saved first and only shown after the save succeeds, so a failed
        // save keeps the old order on screen.
        val next = current.copy(order = nextOrder)
        busy.value = true
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    saveUpdatedSnapshot(context, session, next)
                }
            }
            busy.value = false
            result.onSuccess { replaceSnapshot(next) }
            result.exceptionOrNull()?.let {
                status.value = "Không đổi được thứ tự: ${it.message}"
            }
        }
    }

    // awaitingSubmission blocks a second export while the teacher has not yet confirmed the
    // previous submission. Each call writes into its own outbox folder, named from a random UUID
    // with its hyphens removed, so earlier PDFs are not overwritten.
    fun produce(submitToTeacher: Boolean) {
        val snapshot = merge.value ?: return
        if (!canUseSession() || busy.value || fileState.busy || awaitingSubmission.value) {
            return
        }
        busy.value = true
        status.value = "Đang tạo PDF A4 từ nội dung ${snapshot.parts.size} bài..."
        val token = UUID.randomUUID().toString()
        val outDir = File(GroupEditorDraftStore.root(context), "outbox/pdf_${token.replace("-", "")}")
        val outFile = File(outDir, "Bai_ghep_Nhom_${session.groupId}.pdf")
        scope.launch {
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    exportMergedPdf(context, session, snapshot, outFile)
                }
            }
            busy.value = false
            result.onSuccess { pdf ->
                if (!canUseSession()) {
                    status.value = "PDF đã tạo nhưng quyền nhóm trưởng đã thay đổi; không gửi"
                    return@onSuccess
                }
                if (submitToTeacher) {
                    // fileState is read through its State delegate, so this sees the transfer
                    // state at the moment the export finishes, not when the button was pressed.
                    if (fileState.busy) {
                        status.value = "Đang có lượt truyền tệp khác; hãy thử nộp lại"
                        return@onSuccess
                    }
                    // An exception from either publishing the file or starting the send is caught
                    // here and shown as a status message.
                    val submissionStart = runCatching {
                        val uri = GroupEditorContentProvider.publish(context, pdf, pdf.name)
                        GroupFileSessionManager.startSend(
                            context = context,
                            mode = "submit_to_teacher",
                            uris = listOf(uri),
                            targets = emptyList()
                        )
                    }
                    submissionStart.onSuccess {
                        // The manager's state is read right after startSend to tell whether the
                        // submission transfer was actually accepted. If it was not, the manager's
                        // own message is shown, or a fallback text when that message is blank.
                        val startedState = GroupFileSessionManager.state.value
                        if (GroupEditorSubmissionFeedback.accepted(startedState, "submit_to_teacher")) {
                            awaitingSubmission.value = true
                            status.value = "Đang nộp PDF; chờ máy giáo viên xác nhận đã nhận đủ..."
                        } else {
                            status.value = startedState.message.ifBlank { "Không bắt đầu được lượt nộp" }
                        }
                    }
                    submissionStart.exceptionOrNull()?.let {
                        status.value = "Không bắt đầu nộp PDF: ${it.message}"
                    }
                } else {
                    // This is the save-only path. The PDF is remembered, and the picker opens with
                    // the file's name as the suggested title; the launcher callback then copies
                    // the file.
                    versionToExport.value = pdf
                    saveVersionLauncher.launch(pdf.name)
                }
            }
            result.exceptionOrNull()?.let {
                // Some exceptions carry no message, so the exception's class name is shown
                // instead.
                status.value = "Xuất PDF thất bại: ${it.message ?: it.javaClass.simpleName}"
            }
        }
    }

    // Runs once when the screen opens, which loads the first snapshot. It runs again each time
    // receivedRevision changes, cancelling any wait still in progress, so every newly received
    // file leads to a refresh.
    LaunchedEffect(session.sessionId, session.groupId, session.selfId, fileState.receivedRevision) {
        // Waits out a running export, preview or transfer, which refreshMerge would skip.
        snapshotFlow { busy.value || fileState.busy }.first { !it }
        refreshMerge()
    }

    LaunchedEffect(
        awaitingSubmission.value,
        fileState.busy,
        fileState.mode,
        fileState.message
    ) {
        // outcome returns null while the submission transfer is still running, so the screen keeps
        // waiting until a later state change gives a result.
        if (awaitingSubmission.value) {
            val outcome = GroupEditorSubmissionFeedback.outcome(fileState, "submit_to_teacher")
            if (outcome != null) {
                awaitingSubmission.value = false
                if (outcome.success) {
                    status.value = ""
                    submissionFeedback.value = outcome.description
                } else {
                    status.value = "Nộp PDF chưa thành công: ${outcome.description}"
                }
            }
        }
    }

    // onDismissRequest does nothing, so the dialog closes only through its OK button.
    submissionFeedback.value?.let { feedback ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { submissionFeedback.value = null }) {
                    Text("OK")
                }
            },
            title = { Text("Nộp PDF") },
            text = { Text(feedback) }
        )
    }

    val snapshot = merge.value
    // While a submission awaits confirmation, the screen is treated as busy even though no local
    // work is running.
    val editingBusy = busy.value || awaitingSubmission.value

    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        GroupEditorSidebar(title = "GHÉP BÀI") {
            GroupEditorSideAction("Quay lại soạn bài", !editingBusy, onClick = onClose)
            GroupEditorSideAction(
                "Cập nhật bài nhận",
                !editingBusy && canUseSession(),
                onClick = ::refreshMerge
            )
            // Showing the sort panel hides the preview. Opening the preview hides the sort panel
            // in the same way, so at most one of them is shown.
            GroupEditorSideAction(
                if (sortVisible.value) {
                    "Ẩn sắp xếp bài nộp"
                } else {
                    "Hiện sắp xếp bài nộp"
                },
                snapshot != null && !editingBusy,
                onClick = {
                    sortVisible.value = !sortVisible.value
                    if (sortVisible.value) previewVisible.value = false
                }
            )
            GroupEditorSideAction(
                "Xem trước bản ghép",
                snapshot != null && !editingBusy && canUseSession(),
                onClick = ::openMergedPreview
            )
            // Exporting and submitting are both disabled while any file transfer runs.
            GroupEditorSideAction(
                "Xuất PDF",
                snapshot != null && !editingBusy && !fileState.busy && canUseSession(),
                onClick = { produce(false) }
            )
            GroupEditorSideAction(
                "Nộp PDF cho giáo viên",
                snapshot != null && !editingBusy && !fileState.busy && canUseSession(),
                primary = true,
                onClick = { produce(true) }
            )
        }

        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text("Ghép bài — Nhóm ${session.groupId}", style = MaterialTheme.typography.titleLarge)
            if (busy.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
            // The progress value is clamped to 0..100 and then scaled, so 45 becomes 0.45 and 150
            // becomes 1.0.
            if (fileState.busy && (awaitingSubmission.value || fileState.mode == "submit_to_teacher")) {
                LinearProgressIndicator(
                    progress = { fileState.progress.coerceIn(0, 100) / 100f },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            // Transfer messages are hidden while the screen waits for a submission result, and
            // "received all files" completion messages are never shown here.
            if (fileState.message.isNotBlank() && !awaitingSubmission.value) {
                val completedFileMessage = fileState.message.startsWith("Đã nhận đủ ") &&
                    fileState.message.contains(" tệp từ ")
                if (!completedFileMessage) {
                    Text(fileState.message)
                }
            }
            if (status.value.isNotBlank()) {
                Text(status.value, color = MaterialTheme.colorScheme.primary)
            }
            // Only one panel fills the main area, in this priority: sort list, then preview, then
            // the loading text, then the summary.
            if (sortVisible.value && snapshot != null) {
                Card(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(10.dp)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(5.dp)
                    ) {
                        Text("Thứ tự các bài nộp", style = MaterialTheme.typography.titleMedium)
                        snapshot.order.forEachIndexed { index, author ->
                            val part = snapshot.parts.first { it.authorId == author }
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(5.dp),
                                verticalAlignment = Alignment.Top
                            ) {
                                Text(
                                    "${index + 1}. ${part.name}",
                                    modifier = Modifier.weight(1f)
                                )
                                // The arrows are disabled at the ends of the list, and
                                // moveSubmission also checks the range.
                                OutlinedButton(
                                    onClick = { moveSubmission(author, -1) },
                                    enabled = index > 0 && !editingBusy
                                ) { Text("↑") }
                                OutlinedButton(
                                    onClick = { moveSubmission(author, 1) },
                                    enabled = index < snapshot.order.lastIndex && !editingBusy
                                ) { Text("↓") }
                            }
                        }
                    }
                }
            } else if (previewVisible.value && previewHtml.value.isNotBlank()) {
                // A new preview document gets a fresh WebView
                key(previewHtml.value) {
                    // The factory runs once for each preview document. The load callback clears
                    // the status only if it still shows the loading text, so any other status set
                    // in the meantime is kept.
                    AndroidView(
                        factory = { webContext ->
                            GroupEditorWeb.create(webContext, editable = false) {
                                previewReady.value = true
                                if (status.value == "Đang tải bản xem trước...") {
                                    status.value = ""
                                }
                            }.also { webView ->
                                previewWeb.value = webView
                                // previewHtml.value equals the key value here, so the WebView
                                // loads the same document it was keyed on.
                                GroupEditorWeb.loadPreview(webView, previewHtml.value)
                            }
                        },
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        // A replaced or hidden preview's WebView is destroyed with it.
                        onRelease = { it.destroy() }
                    )
                }
            } else if (snapshot == null) {
                // This stays visible until the first refresh succeeds; if refreshing fails, its
                // error appears in the status line above.
                Text("Đang đọc bài nhận...")
            } else {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // This summary appears when a snapshot exists but neither the sort panel nor
                    // the preview is open.
                    Text("Có ${snapshot.parts.size} bài để ghép:", style = MaterialTheme.typography.titleMedium)
                    Text("• Bấm Hiện sắp xếp bài nộp để sắp xếp thứ tự hiển thị bài các thành viên")
                    Text("• Bấm Xem trước bản ghép để xem trước bài nộp")
                    Text("• Bấm Nộp PDF cho giáo viên để kết xuất thành tệp PDF và nộp cho giáo viên")
                }
            }
        }
    }
}
