/*
 * Hosts a group's shared document editor in a WebView, loading the saved draft for the current
 * session and saving it back. Every save path goes through saveCurrent: the Save buttons, the
 * 20-second autosave, PDF export, opening the merge screen, and submitting to the leader.
 * saveCurrent takes the page HTML from the WebView and hands it to saveDraft, along with a
 * follow-up action that receives the saved document. State keyed on sessionId, groupId and selfId
 * is rebuilt when any of the three changes. busy, message and the merge flag are not keyed, so
 * they carry across that change.
 */
package com.example.vidoclient.group.editor

import android.content.Context
import android.webkit.WebView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.collectAsState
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
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Leaders merge and submit to the teacher from here, while other members submit their own document
 * to the leader; onClose runs only after a successful save through the first sidebar action.
 */
@Composable
fun GroupEditorScreen(session: GroupWireProtocol.Session, onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val fileState by GroupFileSessionManager.state.collectAsState()
    // Keying these on all three ids drops the old WebView reference, readiness flag and draft when
    // the session, group or member changes, so a stale view is never saved into the new session.
    val editor = remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf<WebView?>(null) }
    val editorReady = remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf(false) }
    val loaded = remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf(false) }
    val draft = remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf<GroupEditorPackage.Document?>(null) }
    // One flag shared by saving, PDF export and image insertion; while it is true, saveCurrent
    // returns early and every editing control is disabled.
    val busy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf("") }
    val mergeOpen = remember { mutableStateOf(false) }
    // Holds the staged PDF between launching the system create-document picker and receiving its
    // result.
    val pendingPdf = remember { mutableStateOf<File?>(null) }
    val leaderSubmitInProgress = remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf(false) }
    val leaderSubmissionNotice = remember { mutableStateOf<String?>(null) }
    val submittedMembers = remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf<List<String>>(emptyList()) }

    // Nhóm trưởng: đọc lại danh sách thành viên đã nộp mỗi khi nhận thêm tệp.
    LaunchedEffect(session.sessionId, session.groupId, session.selfId, fileState.receivedRevision) {
        // Only the leader needs the list; because the effect is keyed on receivedRevision, each
        // newly received file triggers a fresh read.
        if (session.isLeader) {
            runCatching {
                withContext(Dispatchers.IO) {
                    runGroupEditorWrite { loadSubmittedNames(context, session) }
                }
            }.onSuccess { submittedMembers.value = it }.onFailure {
                message.value = "Không đọc được danh sách bài nhận: ${it.message}"
            }
        }
    }
    // pendingPdf is cleared before the null checks, so a cancelled picker (uri null) does not
    // leave a stale file for the next export.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        val source = pendingPdf.value
        pendingPdf.value = null
        if (uri == null || source == null) return@rememberLauncherForActivityResult
        scope.launch { PdfExportJob(context, source, uri, message).run() }
    }
    // Picks that arrive while busy are dropped, not queued.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null && !busy.value) scope.launch { PickImageJob(context, uri, editor, message).run() }
    }
    // Runs once per session key. A failed load leaves draft null but still sets loaded, so the
    // editor opens anyway with whatever loadEditor does for a null draft.
    LaunchedEffect(session.sessionId, session.groupId, session.selfId) {
        draft.value = runCatching { withContext(Dispatchers.IO) { loadDraft(context, session) } }
            .onFailure { message.value = "Bản nháp lỗi: ${it.message}" }
            .getOrNull()
        loaded.value = true
    }
    // The effect restarts, and its 20-second timer with it, whenever loaded or editorReady
    // changes. It is declared before the early return at the merge check, so it stays active while
    // the merge screen is shown; the mergeOpen test stops autosave from running then.
    LaunchedEffect(loaded.value, editorReady.value, session.sessionId, session.groupId, session.selfId) {
        if (!loaded.value || !editorReady.value) return@LaunchedEffect
        while (true) {
            delay(20_000)
            if (!busy.value && !mergeOpen.value) saveCurrent(
                busy = busy,
                editorReady = editorReady,
                editor = editor,
                scope = scope,
                session = session,
                context = context,
                draft = draft,
                message = message,
            )
        }
    }
    // A null outcome means the transfer has not finished, so the in-progress flag stays set and
    // the effect re-runs on the next change to fileState's busy, mode or message.
    LaunchedEffect(leaderSubmitInProgress.value, fileState.busy, fileState.mode, fileState.message) {
        if (!leaderSubmitInProgress.value) return@LaunchedEffect
        val outcome = GroupEditorSubmissionFeedback.outcome(fileState, "submit_to_leader")
        if (outcome != null) {
            leaderSubmitInProgress.value = false
            if (outcome.success) {
                message.value = ""
                leaderSubmissionNotice.value = outcome.description
            } else {
                message.value = "Nộp bài chưa thành công: ${outcome.description}"
            }
        }
    }

    // The early return removes the sidebar and WebView from composition, so closing the merge
    // screen builds a new WebView through the factory below.
    if (mergeOpen.value) {
        GroupEditorMergeScreen(session) { mergeOpen.value = false }
        return
    }
    // onDismissRequest does nothing, so the notice closes only through its button.
    leaderSubmissionNotice.value?.let { outcome ->
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                TextButton(onClick = { leaderSubmissionNotice.value = null }) {
                    Text("Đóng")
                }
            },
            title = {
                Text("Nộp bài")
            },
            text = {
                Text(outcome)
            },
        )
    }
    Row(
        modifier = Modifier
            .fillMaxSize()
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        GroupEditorSidebar(
            title = "Nhóm ${session.groupId}",
        ) {
            GroupEditorSideAction(
                label = "Lưu và đóng",
                enabled = loaded.value && !busy.value && editorReady.value,
            ) {
                saveCurrent(busy, editorReady, editor, scope, session, context, draft, message) { onClose() }
            }
            GroupEditorSideAction(
                label = "Lưu nháp",
                enabled = loaded.value && !busy.value && editorReady.value,
            ) {
                saveCurrent(busy, editorReady, editor, scope, session, context, draft, message)
            }
            GroupEditorSideAction(
                label = "Xuất PDF nháp",
                enabled = editorReady.value && !busy.value,
            ) {
                // `it` is the document saveDraft produced; the PDF is built from that saved copy,
                // not from a fresh read of the page.
                saveCurrent(busy, editorReady, editor, scope, session, context, draft, message) {
                    // Busy is set again after the save so the controls stay disabled while the PDF
                    // export runs; exportAndOfferPdf receives the flag.
                    busy.value = true
                    val root = GroupEditorDraftStore.root(context)
                    // A random directory under outbox per export means repeated exports never
                    // overwrite each other's staged file, while the visible file name stays the
                    // same.
                    val staging = File(root, "outbox/pdf_${UUID.randomUUID().toString().replace("-", "")}/Ban_nhap_Nhom_${session.groupId}.pdf")
                    scope.launch { exportAndOfferPdf(context, it, staging, busy, exportLauncher, pendingPdf, message) }
                }
            }
            // Leaders get the merge action; every other member gets submit-to-leader.
            if (session.isLeader) {
                GroupEditorSideAction(
                    label = "Ghép bài / Nộp giáo viên",
                    enabled = editorReady.value && !busy.value,
                    primary = true,
                ) {
                    saveCurrent(busy, editorReady, editor, scope, session, context, draft, message) { mergeOpen.value = true }
                }
            } else {
                GroupEditorSideAction(
                    label = "Nộp cho nhóm trưởng",
                    enabled = editorReady.value && !busy.value && !fileState.busy && !leaderSubmitInProgress.value,
                    primary = true,
                ) {
                    saveCurrent(busy, editorReady, editor, scope, session, context, draft, message) {
                        // Chỉ nộp khi phiên và vai trò trong nhóm vẫn như lúc mở trình soạn thảo.
                        val current = GroupSessionStore.state.value
                        if (current != null &&
                            current.sessionId == session.sessionId &&
                            current.groupId == session.groupId &&
                            !current.isLeader
                        ) {
                            // submitDocument receives the in-progress flag; the outcome effect
                            // above clears it once a result appears in fileState.
                            scope.launch { submitDocument(context, it, leaderSubmitInProgress, message) }
                        } else {
                            message.value = "Quyền nhóm đã thay đổi"
                        }
                    }
                }
            }
        }

        Column(
            modifier = Modifier.weight(1f).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            if (session.isLeader) {
                // With no submissions yet, the placeholder list gives a single placeholder entry
                // instead of an empty string.
                Text("Các thành viên đã nộp: ${submittedMembers.value.ifEmpty { listOf("Chưa có") }.joinToString(", ")}")
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Each pair is a button label and the command passed to GroupEditorWeb.format on
                // the current WebView; a null WebView makes the tap do nothing.
                listOf("B" to "bold", "I" to "italic", "U" to "underline", "•" to "insertUnorderedList", "1." to "insertOrderedList").forEach { (label, command) ->
                    OutlinedButton(onClick = { editor.value?.let { GroupEditorWeb.format(it, command) } }, enabled = editorReady.value && !busy.value) { Text(label) }
                }
                OutlinedButton(onClick = { imagePicker.launch("image/*") }, enabled = editorReady.value && !busy.value) {
                    Text("Chèn ảnh")
                }
            }
            if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            // Shown when the file session is busy and the work is, or may be, a submission to the
            // leader. Progress is clamped before scaling, so 150 shows as a full bar and -5 as an
            // empty one.
            if (fileState.busy && (leaderSubmitInProgress.value || fileState.mode == "submit_to_leader")) {
                LinearProgressIndicator(progress = { fileState.progress.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
            }
            // Ẩn dòng tóm tắt "Đã nhận đủ ... tệp từ ..." của phiên truyền tệp.
            if (fileState.message.isNotBlank() && !leaderSubmitInProgress.value && !(fileState.message.startsWith("Đã nhận đủ ") && fileState.message.contains(" tệp từ "))) Text(fileState.message)
            if (message.value.isNotBlank()) Text(message.value, color = MaterialTheme.colorScheme.primary)
            if (!loaded.value) Text("Đang mở bản nháp...")
            // The WebView is created only after the draft load has finished, so loadEditor
            // receives the loaded draft and not the initial null.
            if (loaded.value) {
                // Tạo WebView mới cho mỗi phiên/nhóm/thành viên.
                key(session.sessionId, session.groupId, session.selfId) {
                    AndroidView(
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        factory = { factoryContext ->
                            // A new view (as after the merge screen) is not ready until its page loads.
                            editorReady.value = false
                            GroupEditorWeb.create(factoryContext, true) {
                                editorReady.value = true
                            }.also { created ->
                                editor.value = created
                                GroupEditorWeb.loadEditor(created, draft.value)
                            }
                        },
                    )
                }
            }
        }
    }
}

/**
 * Starts a save and returns at once; the work continues in the extract callback and then in a
 * coroutine on scope, and `after` is forwarded to saveDraft with the saved document.
 */
private fun saveCurrent(
    busy: MutableState<Boolean>,
    editorReady: MutableState<Boolean>,
    editor: MutableState<WebView?>,
    scope: CoroutineScope,
    session: GroupWireProtocol.Session,
    context: Context,
    draft: MutableState<GroupEditorPackage.Document?>,
    message: MutableState<String>,
    after: (GroupEditorPackage.Document) -> Unit = {},
) {
    // Guards against overlapping saves, such as a second tap or an autosave tick during a save,
    // and against reading a page that has not finished loading.
    if (busy.value || !editorReady.value) return
    // With no WebView yet, it returns before raising busy, so no flag is left set.
    val web = editor.value ?: return
    // Busy is raised before the asynchronous extraction starts, so a second tap or the autosave
    // tick hits the guard above. On failure it is cleared here; on success it is handed to
    // saveDraft along with the rest.
    busy.value = true
    GroupEditorWeb.extract(web) { result ->
        result.onSuccess { html ->
            scope.launch { saveDraft(session, html, context, busy, { draft.value = it }, { message.value = it }, after) }
        }.onFailure {
            // On extraction failure nothing reaches saveDraft, so the flag must be cleared here or
            // the controls would stay disabled.
            busy.value = false
            message.value = "Không lấy được nội dung: ${it.message}"
        }
    }
}
