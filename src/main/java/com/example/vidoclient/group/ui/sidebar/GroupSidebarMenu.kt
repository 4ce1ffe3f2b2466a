/*
 * Renders a fixed-width sidebar of page buttons for a group session and reports taps through
 * onSelect. The caller keeps the selected page and passes it back in, so the highlight always
 * follows the caller's state. Which submit entry appears depends on session.isLeader, and the list
 * ends with a micro control keyed by the group id.
 */
package com.example.vidoclient.group.ui.sidebar

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.vidoclient.group.session.GroupWireProtocol

/**
 * Colors shared by the sidebar: the panel background, the fill of the active button, and the text
 * of inactive buttons.
 */
private val SidebarBackground = Color(0xFFE5F1FF)
private val SidebarSelected = Color(0xFF2769B5)
private val SidebarText = Color(0xFF173957)

@Composable
fun GroupSidebarMenu(
    session: GroupWireProtocol.Session,
    selected: GroupMenuPage,
    onSelect: (GroupMenuPage) -> Unit
) {
    Column(
        modifier = Modifier
            .width(216.dp)
            .fillMaxHeight()
            .background(SidebarBackground)
            .padding(horizontal = 10.dp, vertical = 10.dp)
    ) {
        // The inner column takes the remaining height through weight and scrolls, so every item
        // stays reachable when the sidebar is shorter than the list.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            GroupSidebarItem("Danh sách thành viên", GroupMenuPage.MEMBERS, selected, onSelect)
            GroupSidebarItem("Phát màn hình", GroupMenuPage.SCREEN, selected, onSelect)
            // Non-leaders get SUBMIT_LEADER and leaders get SUBMIT_TEACHER below, so exactly one
            // submit entry shows. If selected names the hidden one, no button is highlighted.
            if (!session.isLeader) {
                GroupSidebarItem("Nộp tệp cho nhóm trưởng", GroupMenuPage.SUBMIT_LEADER, selected, onSelect)
            }
            GroupSidebarItem("Gửi tệp cho thành viên", GroupMenuPage.SEND_MEMBERS, selected, onSelect)
            if (session.isLeader) {
                GroupSidebarItem("Nộp tệp cho giáo viên", GroupMenuPage.SUBMIT_TEACHER, selected, onSelect)
            }
            GroupSidebarItem("Tệp nhóm đã nhận", GroupMenuPage.INBOX, selected, onSelect)
            GroupSidebarItem("Trình soạn thảo", GroupMenuPage.EDITOR, selected, onSelect)
            // The micro control sits inside the scroll area after the menu items and receives only
            // groupId.
            GroupSidebarMicroControl(session.groupId)
        }
    }
}

/**
 * Draws one full-width button that never changes the selection itself. It only calls onSelect with
 * its page.
 */
@Composable
private fun GroupSidebarItem(
    label: String,
    page: GroupMenuPage,
    selected: GroupMenuPage,
    onSelect: (GroupMenuPage) -> Unit
) {
    // Each page is listed once, so plain enum equality highlights at most one item.
    val active = page == selected
    Button(
        onClick = { onSelect(page) },
        modifier = Modifier.fillMaxWidth(),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (active) SidebarSelected else Color.White,
            contentColor = if (active) Color.White else SidebarText
        ),
        contentPadding = PaddingValues(horizontal = 9.dp, vertical = 7.dp)
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}
