/*
 * Builds the group workspace: a sidebar of pages, a header with the group id, the user's role and
 * a close button, a presentation status strip, and the selected page's content, all drawn from one
 * session object. The selected page and an editor flag are local state tied to the session's
 * identity, and choosing the editor entry swaps the whole panel for the editor screen until it
 * calls back. A separate dialog runs a leader election, counting down to a deadline on the
 * elapsed-time clock and listing online members to vote for until a vote is sent or time runs out.
 */
package com.example.vidoclient.group.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.vidoclient.group.editor.GroupEditorScreen
import com.example.vidoclient.group.filetransfer.ui.GroupFileActionPage
import com.example.vidoclient.group.filetransfer.ui.GroupFileInboxPage
import com.example.vidoclient.group.leader.GroupVoteStore
import com.example.vidoclient.group.presentation.GroupPresentationStatus
import com.example.vidoclient.group.screen.GroupScreenControls
import com.example.vidoclient.group.session.GroupWireProtocol
import com.example.vidoclient.group.ui.sidebar.GroupMembersPage
import com.example.vidoclient.group.ui.sidebar.GroupMenuPage
import com.example.vidoclient.group.ui.sidebar.GroupSidebarMenu
import kotlinx.coroutines.delay

/**
 * Hosts the sidebar and the page area, routing each sidebar choice either to the full-screen
 * editor or to one of the content pages.
 */
@Composable
fun GroupPanelScreen(session: GroupWireProtocol.Session, onClose: () -> Unit) {
    // Both states are keyed on session, group and self ids, so opening a different session resets
    // to the members page with the editor closed.
    var showEditor by remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf(false) }
    var activePage by remember(session.sessionId, session.groupId, session.selfId) { mutableStateOf(GroupMenuPage.MEMBERS) }

    // Reruns whenever the leader flag flips and moves the user off a submit page that does not fit
    // the new role; for example, a member promoted while on SUBMIT_LEADER is sent back to MEMBERS.
    LaunchedEffect(session.isLeader) {
        if ((session.isLeader && activePage == GroupMenuPage.SUBMIT_LEADER) || (!session.isLeader && activePage == GroupMenuPage.SUBMIT_TEACHER)) {
            activePage = GroupMenuPage.MEMBERS
        }
    }

    // The editor replaces the whole panel, and the early return skips the sidebar and header; the
    // editor's callback clears the flag to bring them back.
    if (showEditor) {
        GroupEditorScreen(session = session) { showEditor = false }
        return
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF4F7FB)),
        verticalAlignment = Alignment.Top
    ) {
        GroupSidebarMenu(
            session = session,
            selected = activePage,
            onSelect = { page ->
                if (page == GroupMenuPage.EDITOR) showEditor = true else activePage = page
            }
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.Top
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.White)
                    .padding(horizontal = 16.dp, vertical = 9.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = "Nhóm ${session.groupId}",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        text = if (session.isLeader) "Vai trò của bạn: Nhóm trưởng" else "Vai trò của bạn: Thành viên",
                        color = Color(0xFF42526E)
                    )
                }
                OutlinedButton(onClick = onClose) { Text("Đóng") }
            }

            HorizontalDivider(color = Color(0xFFD8E3F0))

            GroupPresentationStatus()

            // The weight lets this box take all height left below the header, divider and status
            // strip.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .padding(12.dp),
                contentAlignment = Alignment.TopStart
            ) {
                when (activePage) {
                    GroupMenuPage.MEMBERS -> GroupMembersPage(session)
                    GroupMenuPage.SCREEN -> GroupScreenControls(session)
                    GroupMenuPage.SUBMIT_LEADER -> GroupFileActionPage(session, "submit_to_leader")
                    GroupMenuPage.SEND_MEMBERS -> GroupFileActionPage(session, "send_to_members")
                    GroupMenuPage.SUBMIT_TEACHER -> GroupFileActionPage(session, "submit_to_teacher")
                    GroupMenuPage.INBOX -> GroupFileInboxPage(session)
                    // Since selection never stores EDITOR, this branch only keeps the when
                    // covering every page.
                    GroupMenuPage.EDITOR -> GroupMembersPage(session)
                }
            }
        }
    }
}

/**
 * Stays open with no way to dismiss until the deadline passes, then lets the user close it through
 * the vote store.
 */
@Composable
fun GroupVoteDialog(
    session: GroupWireProtocol.Session,
    election: GroupVoteStore.Election,
    onVote: (String) -> Boolean
) {
    // Starts at 0 for each new election id, so the close button is briefly enabled before the
    // first tick sets the real count.
    var remaining by remember(election.electionId) {
        mutableIntStateOf(0)
    }

    // Restarts when either the election or its deadline changes, so an extended deadline resumes
    // the countdown.
    LaunchedEffect(election.electionId, election.expiresAtElapsed) {
        do {
            val now = SystemClock.elapsedRealtime()
            // Rounds up to whole seconds: 1500 ms left gives (1500 + 999) / 1000 = 2, 1 ms gives
            // 1, and a passed deadline goes negative and is clamped to 0.
            remaining = ((election.expiresAtElapsed - now + 999L) / 1000L)
                .coerceAtLeast(0L)
                .toInt()

            // Ticks every half second and ends the effect once the count reaches 0, so no loop
            // outlives the deadline.
            if (remaining > 0) {
                delay(500L)
            }
        } while (remaining > 0)
    }

    // Only online members are offered as candidates.
    val onlineMembers = session.members.filter { it.online }

    AlertDialog(
        onDismissRequest = { },
        confirmButton = {
            TextButton(
                onClick = { GroupVoteStore.dismissIfExpired(election.electionId) },
                enabled = remaining == 0
            ) {
                Text(
                    if (remaining == 0) {
                        "Đóng"
                    } else {
                        "Chờ giáo viên kết thúc"
                    }
                )
            }
        },
        title = { Text("Bầu nhóm trưởng — Nhóm ${session.groupId}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text("Thời gian còn lại: $remaining giây")

                // Voting buttons show only while no candidate has been submitted and time remains;
                // the result of onVote is not used here.
                if (election.submittedCandidate == null && remaining > 0) {
                    Text("Chọn một học viên để gửi phiếu bầu:")
                    onlineMembers.forEach { member ->
                        OutlinedButton(
                            onClick = { onVote(member.id) },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            val label = if (member.id == session.selfId) {
                                "${member.name} (Bạn)"
                            } else {
                                member.name
                            }
                            Text(label)
                        }
                    }
                } else if (election.submittedCandidate != null) {
                    // Falls back to an empty name when the chosen candidate is no longer in the
                    // member list.
                    val candidateName = session.members.firstOrNull {
                        it.id == election.submittedCandidate
                    }?.name.orEmpty()
                    Text("Đã gửi phiếu cho: $candidateName")
                } else {
                    Text("Đã hết thời gian bỏ phiếu.")
                }

                if (election.message.isNotBlank()) {
                    Text(
                        election.message,
                        color = if (election.ackAccepted == false) {
                            MaterialTheme.colorScheme.error
                        } else {
                            Color(0xFF42526E)
                        }
                    )
                }
            }
        }
    )
}
