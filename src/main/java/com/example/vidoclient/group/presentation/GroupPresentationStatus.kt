/*
 * Shows a status card for the current group presentation, recomposing from the manager's StateFlow
 * and rendering nothing while no presentation is active.
 */
package com.example.vidoclient.group.presentation

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GroupPresentationStatus() {
    val status by GroupPresentationSessionManager.state.collectAsState()
    if (!status.active) return

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(14.dp)) {
            Text("🎤 Nhóm ${status.presentingGroupId} đang trình bày")
            // Only the audience value "class" selects the whole-class label; any other value,
            // including empty, shows the teacher label.
            Text(if (status.audience == "class") "Phạm vi: Cả lớp" else "Phạm vi: Giáo viên")
            if (status.pausedGroupVoice) Text("Thoại nhóm của bạn tạm dừng trong thời gian trình bày")
            if (status.receivingAudio) Text("Đang nhận âm thanh trình bày")
            // The message line is optional and shown only when it is non-empty, as the receiver
            // callback may replace it.
            if (status.message.isNotEmpty()) Text(status.message)
        }
    }
}
