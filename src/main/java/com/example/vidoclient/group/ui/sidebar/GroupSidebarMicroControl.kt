/*
 * Renders a full-width sidebar button that mutes, unmutes or retries the microphone for one
 * group's voice session, driven by the shared GroupVoiceSessionManager state flow. The phase
 * counts as IDLE unless that session's groupId matches, so a session in another group leaves this
 * button disabled.
 */
package com.example.vidoclient.group.ui.sidebar

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.vidoclient.group.voice.GroupVoiceSessionManager

@Composable
fun GroupSidebarMicroControl(
    groupId: Int
) {
    val voiceState by GroupVoiceSessionManager.state.collectAsState()

    val phase = if (voiceState.groupId == groupId) {
        voiceState.phase
    } else {
        GroupVoiceSessionManager.Phase.IDLE
    }

    // CONNECTING counts as busy alongside LIVE, so muting can be toggled before the session goes
    // live.
    val isBusy = phase == GroupVoiceSessionManager.Phase.CONNECTING ||
        phase == GroupVoiceSessionManager.Phase.LIVE

    val canRetry = phase == GroupVoiceSessionManager.Phase.ERROR

    val text = when {
        // A muted busy session shows the unmute label; the else branch reuses it for the disabled
        // idle state.
        isBusy && voiceState.muted -> "Bật micro"
        isBusy -> "Tắt micro"
        canRetry -> "Thử lại micro"
        else -> "Bật micro"
    }

    Button(
        modifier = Modifier.fillMaxWidth(),
        enabled = isBusy || canRetry,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.White,
            contentColor = Color(0xFF173957),
            disabledContainerColor = Color.White.copy(alpha = 0.60f),
            disabledContentColor = Color(0xFF173957).copy(alpha = 0.50f)
        ),
        contentPadding = PaddingValues(horizontal = 9.dp, vertical = 7.dp),
        onClick = {
            when {
                // Flips the muted value captured at the last recomposition; ERROR instead calls
                // retryFromUser.
                isBusy -> GroupVoiceSessionManager.setMuted(!voiceState.muted)
                canRetry -> GroupVoiceSessionManager.retryFromUser()
            }
        }
    ) {
        Text(
            text = text,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }
}
