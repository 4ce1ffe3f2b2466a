/*
 * Shows a card that lets a group member send files through GroupFileSessionManager, and browse and
 * export files received in the current group session. A leader ticks online members and chooses
 * between send_to_members and submit_to_teacher. Any other member can only use submit_to_leader,
 * and only while the leader is online. Each button stores its mode in plannedMode just before
 * opening the document picker, and the picker callback passes that mode and the chosen URIs to
 * startSend. Received records are re-read from GroupFileStorage whenever the manager's
 * receivedRevision changes, and a chosen file is handed to GroupFileStorage.export on the IO
 * dispatcher.
 */
package com.example.vidoclient.group.filetransfer

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.vidoclient.group.session.GroupWireProtocol
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun GroupFileControls(session: GroupWireProtocol.Session) {
    val context = LocalContext.current
    val ui by GroupFileSessionManager.state.collectAsState()
    // Keyed to both session and group ids, so switching to another session or group starts with no
    // members ticked.
    val selected = remember(session.sessionId, session.groupId) { mutableStateListOf<String>() }
    var plannedMode by remember(session.sessionId) { mutableStateOf("") }
    var status by remember { mutableStateOf("") }
    // Holds the file to export between tapping "Lưu ra..." and the CreateDocument result arriving
    // in saver.
    var exportFile by remember { mutableStateOf<File?>(null) }
    val scope = rememberCoroutineScope()
    // A cancelled picker returns an empty list, so nothing is sent; a blank plannedMode also
    // blocks sending.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty() && plannedMode.isNotBlank()) {
            // Recipients are passed only for send_to_members; for any other mode takeIf yields
            // null and orEmpty turns it into an empty list, e.g. submit_to_teacher with two ticked
            // members still sends an empty list.
            GroupFileSessionManager.startSend(context, plannedMode, uris, selected.toList().takeIf { plannedMode == "send_to_members" }.orEmpty())
        }
    }
    val saver = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
        val source = exportFile
        exportFile = null
        if (uri != null && source != null) {
            scope.launch {
                // Any exception from export becomes the status text with its message instead of
                // propagating out of the coroutine.
                status = runCatching {
                    withContext(Dispatchers.IO) { GroupFileStorage.export(context, source, uri) }
                    "Đã lưu tệp ra vị trí đã chọn"
                }.getOrElse { "Không lưu được tệp: ${it.message}" }
            }
        }
    }
    // Online members other than the current user; the leader's checklist is built from this list.
    val members = session.members.filter { it.online && it.id != session.selfId }
    // True only when a leader id is set and that leader is among the online members other than
    // self.
    val leaderAvailable = session.leaderId != null && members.any { it.id == session.leaderId }
    var showInbox by remember(session.sessionId) { mutableStateOf(false) }
    // Reload the inbox whenever a new transfer has been received.
    val records = remember(session.sessionId, session.groupId, ui.receivedRevision) {
        // This runs synchronously during composition and covers only records for this session and
        // group.
        GroupFileStorage.list(context, session.sessionId, session.groupId)
    }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Truyền tệp trong nhóm", style = MaterialTheme.typography.titleMedium)
            if (session.isLeader) {
                Text("Nhóm trưởng: chọn thành viên sẽ nhận tệp")
                members.forEach { member ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Checkbox(
                            checked = member.id in selected,
                            onCheckedChange = { checked ->
                                if (checked && member.id !in selected) selected.add(member.id)
                                if (!checked) selected.remove(member.id)
                            },
                        )
                        Text(member.name, modifier = Modifier.padding(top = 12.dp))
                    }
                }
                OutlinedButton(
                    onClick = { plannedMode = "send_to_members"; picker.launch(arrayOf("*/*")) },
                    enabled = !ui.busy && selected.isNotEmpty(),
                ) { Text("Gửi tệp đến thành viên đã tick") }
                Button(
                    onClick = { plannedMode = "submit_to_teacher"; picker.launch(arrayOf("*/*")) },
                    enabled = !ui.busy,
                ) { Text("Nộp tệp cho giáo viên") }
            } else {
                OutlinedButton(
                    onClick = { plannedMode = "submit_to_leader"; picker.launch(arrayOf("*/*")) },
                    enabled = !ui.busy && leaderAvailable,
                ) { Text("Gửi tệp cho nhóm trưởng") }
                if (!leaderAvailable) Text("Nhóm trưởng chưa trực tuyến")
            }
            if (ui.busy) {
                // Progress is treated as a 0–100 percentage and clamped, e.g. 42 gives 0.42 and
                // 150 gives 1.0.
                LinearProgressIndicator(progress = { ui.progress.coerceIn(0, 100) / 100f }, modifier = Modifier.fillMaxWidth())
                // The cancel button only appears while a transfer is busy.
                OutlinedButton(onClick = { GroupFileSessionManager.cancelOutgoing() }) { Text("Hủy gửi tệp") }
            }
            if (ui.message.isNotBlank()) Text(ui.message)
            HorizontalDivider()
            OutlinedButton(onClick = { showInbox = !showInbox }) {
                // The count is the number of received records, not files; one record can hold
                // several files.
                Text(if (showInbox) "Ẩn hộp thư tệp nhận" else "Tệp nhóm đã nhận (${records.size} lượt)")
            }
            if (showInbox) {
                if (records.isEmpty()) Text("Chưa có tệp đã nhận trong phiên nhóm này")
                records.forEach { record ->
                    Text("Từ: ${record.sender} (${record.files.size} tệp)")
                    record.files.forEach { stored ->
                        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                            Text(
                                stored.displayName,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier
                                    .weight(1f)
                                    .padding(end = 6.dp),
                            )
                            OutlinedButton(
                                onClick = {
                                    exportFile = stored.localFile
                                    saver.launch(stored.displayName)
                                },
                            ) { Text("Lưu ra...") }
                        }
                    }
                }
            }
            if (status.isNotBlank()) Text(status)
            Text("Chỉ truyền tệp trong phiên nhóm hiện tại; không phụ thuộc nút Chặn gửi tệp thông thường.", style = MaterialTheme.typography.bodySmall)
        }
    }
}
