/*
 * Renders the group file-transfer screen for one of three mode strings, and falls back to a
 * generic title with a disabled button for any other mode. Transfer progress, busy flag and status
 * text come from GroupFileSessionManager's state flow. The member selection and a local error
 * message live in remembered state tied to the session. Picking files opens the system
 * multi-document picker. Its result is checked again against GroupSessionStore's current session
 * before startSend is called, and while a send is busy the screen shows progress and a cancel
 * button.
 */
package com.example.vidoclient.group.filetransfer.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.example.vidoclient.group.filetransfer.GroupFileSessionManager
import com.example.vidoclient.group.session.GroupSessionStore
import com.example.vidoclient.group.session.GroupWireProtocol

@Composable
fun GroupFileActionPage(
    session: GroupWireProtocol.Session,
    mode: String
) {
    val context = LocalContext.current
    val uiState by GroupFileSessionManager.state.collectAsState()

    // Keyed on sessionId and groupId only, so switching session or group starts with an empty
    // selection, while switching mode keeps it.
    val selected = remember(session.sessionId, session.groupId) { mutableStateListOf<String>() }
    // Also keyed on mode, so a stale error disappears when the mode changes.
    var localMessage by remember(session.sessionId, mode, session.groupId) { mutableStateOf("") }

    val onlineMembers = session.members.filter { it.online }
    val otherOnline = onlineMembers.filter { it.id != session.selfId }
    val eligibleIds = otherOnline.map { it.id }.toSet()
    // Needs the leader among the other online members, so it is false when leaderId is null, when
    // the leader is offline, or when the leader is the current user.
    val leaderOnline = session.leaderId != null && otherOnline.any { it.id == session.leaderId }

    // Drop selections of members who are no longer online.
    LaunchedEffect(session.sessionId, session.groupId, eligibleIds) {
        // Runs again whenever the set of online other members changes, and retainAll on the
        // snapshot list recomposes any checkbox whose member left.
        selected.retainAll(eligibleIds)
    }

    // Picking is allowed per mode: only the leader submits to the teacher, the leader needs at
    // least one still-eligible selection to send to members, and a non-leader needs an online
    // leader. For example, if the only selected member goes offline, send_to_members turns false
    // until another member is checked.
    val canPick = when (mode) {
        "submit_to_teacher" -> session.isLeader
        "send_to_members" -> session.isLeader && selected.any { eligibleIds.contains(it) }
        "submit_to_leader" -> !session.isLeader && leaderOnline
        else -> false
    }

    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        if (uris.isEmpty()) return@rememberLauncherForActivityResult

        // The picker result arrives after leaving and returning to the screen, so the captured
        // session may be out of date; any change to session, group, own id or leader role aborts
        // the send.
        val current = GroupSessionStore.state.value
        if (
            current == null ||
            current.sessionId != session.sessionId ||
            current.groupId != session.groupId ||
            current.selfId != session.selfId ||
            current.isLeader != session.isLeader
        ) {
            localMessage = "Phiên nhóm hoặc vai trò đã thay đổi; hãy mở lại mục gửi tệp"
            return@rememberLauncherForActivityResult
        }

        // Only send_to_members names recipients; the submit modes pass an empty list.
        val targets = if (mode == "send_to_members") {
            selected.filter { eligibleIds.contains(it) }.toList()
        } else {
            emptyList()
        }

        // Selection can become empty between launch and result, for example when every chosen
        // member went offline.
        if (mode == "send_to_members" && targets.isEmpty()) {
            localMessage = "Chưa chọn thành viên nhận tệp"
            return@rememberLauncherForActivityResult
        }

        // A transfer may have started while the picker was open; the chosen files are then dropped
        // without a message.
        if (uiState.busy) return@rememberLauncherForActivityResult

        localMessage = ""
        GroupFileSessionManager.startSend(context, mode, uris, targets)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        val title = when (mode) {
            "submit_to_teacher" -> "Nộp tệp cho giáo viên"
            "send_to_members" -> "Gửi tệp cho thành viên"
            "submit_to_leader" -> "Nộp tệp cho nhóm trưởng"
            else -> "Truyền tệp nhóm"
        }

        Text(title, style = MaterialTheme.typography.titleMedium)

        if (mode == "send_to_members") {
            if (!session.isLeader) {
                Text("Hiện tại chỉ nhóm trưởng được gửi tệp trực tiếp cho các thành viên.")
            } else if (otherOnline.isEmpty()) {
                Text("Chưa có thành viên trực tuyến để nhận tệp.")
            } else {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        Text("Chọn thành viên sẽ nhận tệp:")
                        otherOnline.forEach { member ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.Top
                            ) {
                                Checkbox(
                                    checked = selected.contains(member.id),
                                    onCheckedChange = { checked ->
                                        if (checked && !selected.contains(member.id)) selected.add(member.id)
                                        if (!checked) selected.remove(member.id)
                                    }
                                )
                                Text(member.name, modifier = Modifier.padding(top = 12.dp))
                            }
                        }
                    }
                }
            }
        }

        if (mode == "submit_to_leader" && !leaderOnline) {
            Text("Nhóm trưởng chưa trực tuyến. Chưa thể nộp tệp.")
        }

        Button(
            onClick = { picker.launch(arrayOf("*/*")) },
            enabled = !uiState.busy && canPick
        ) {
            Text(
                if (mode == "send_to_members") {
                    "Chọn tệp và gửi"
                } else {
                    "Chọn tệp để nộp"
                }
            )
        }

        if (uiState.busy) {
            LinearProgressIndicator(
                progress = { uiState.progress.coerceIn(0, 100) / 100f },
                modifier = Modifier.fillMaxWidth()
            )
            OutlinedButton(
                onClick = { GroupFileSessionManager.cancelOutgoing() }
            ) {
                Text("Hủy")
            }
        }

        // The manager's status text is shown in the default color, and the local validation
        // message below it is shown in the error color.
        if (uiState.message.isNotBlank()) {
            Text(uiState.message)
        }

        if (localMessage.isNotBlank()) {
            Text(localMessage, color = MaterialTheme.colorScheme.error)
        }
    }
}
