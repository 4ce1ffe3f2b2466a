/*
 * Draws a voice-session control card for one group from the shared state of
 * GroupVoiceSessionManager, redrawing on each new state. The mute toggle shows only while
 * connecting or live, and retry only in the error phase.
 */
package com.example.vidoclient.group.voice

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun GroupVoiceControls(groupId: Int) {
    // collectAsState subscribes to the manager's flow, so every emitted state recomposes this
    // card.
    val state by GroupVoiceSessionManager.state.collectAsState()
    // Nothing is drawn when the session belongs to another group or is idle, e.g. a session for
    // group 5 viewed on group 7.
    if (state.groupId != groupId || state.phase == GroupVoiceSessionManager.Phase.IDLE) return

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(text = "Thoại nhóm", style = MaterialTheme.typography.titleMedium)
            // Shows the manager's message with the sample rate and the chunk size.
            Text(text = "${state.message} · ${state.rate} Hz / ${state.chunk} mẫu")
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (state.phase in setOf(
                        GroupVoiceSessionManager.Phase.CONNECTING,
                        GroupVoiceSessionManager.Phase.LIVE
                    )
                ) {
                    // Sends the inverse of the muted flag read at this composition; the label
                    // flips once the manager emits the new state.
                    OutlinedButton(onClick = { GroupVoiceSessionManager.setMuted(!state.muted) }) {
                        Text(text = if (state.muted) "Bật micro" else "Tắt micro")
                    }
                }
                if (state.phase == GroupVoiceSessionManager.Phase.ERROR) {
                    OutlinedButton(onClick = { GroupVoiceSessionManager.retryFromUser() }) { Text("Thử lại") }
                }
            }
            // Stays visible whenever muted, in any phase that is not idle.
            if (state.muted) Text("Micro đang tắt; bạn vẫn nghe được các thành viên khác")
        }
    }
}
