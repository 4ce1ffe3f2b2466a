/*
 * Renders a vertically scrollable list of a group session's members, with one card per member
 * showing the name, leader and self markers, and online status. It reads only the session's
 * members, leaderId and selfId and keeps no state beyond the scroll position, so what it shows
 * follows the session object passed in.
 */
package com.example.vidoclient.group.ui.sidebar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.example.vidoclient.group.session.GroupWireProtocol

@Composable
fun GroupMembersPage(session: GroupWireProtocol.Session) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(9.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The count in the header comes from the same list the cards are drawn from, so an empty
        // member list shows zero and no cards.
        Text("Danh sách thành viên (${session.members.size})", style = MaterialTheme.typography.titleMedium)
        session.members.forEach { member ->
            Card(modifier = Modifier.fillMaxWidth()) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // One member can match both leaderId and selfId and then gets both the crown
                    // prefix and the self suffix.
                    val leaderMark = if (member.id == session.leaderId) "👑 " else ""
                    val selfLabel = if (member.id == session.selfId) " (Bạn)" else ""
                    // The weight of 1 lets the name fill the leftover width, which keeps the
                    // status text at the row's right end.
                    Text(
                        text = "$leaderMark${member.name}$selfLabel",
                        modifier = Modifier.weight(1f),
                        fontWeight = FontWeight.Medium,
                    )
                    Text(
                        text = if (member.online) "Trực tuyến" else "Ngoại tuyến",
                        color = if (member.online) Color(0xFF17804A) else Color.Gray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        }
        // This note appears below the list whenever no leader is set, even when there are no
        // members.
        if (session.leaderId == null) {
            Text("Giáo viên chưa chỉ định nhóm trưởng.", color = Color(0xFF59677A))
        }
    }
}
