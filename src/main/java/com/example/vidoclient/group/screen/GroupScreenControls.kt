/*
 * Renders the group screen-sharing UI from the shared GroupScreenSessionManager state flow, as a
 * card of controls and a full-screen viewer. Both composables collect the same state, so every
 * emission recomposes them. They only read that state and pass clicks to the manager or to the
 * caller's onClose. The controls branch on session.isLeader: the leader starts and stops sharing,
 * while other members only see whether a shared view exists.
 */
package com.example.vidoclient.group.screen

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.example.vidoclient.group.screen.GroupScreenSessionManager.SourcePhase
import com.example.vidoclient.group.session.GroupWireProtocol

@Composable
fun GroupScreenControls(session: GroupWireProtocol.Session) {
    // collectAsState subscribes for as long as this composable is in composition, and each new
    // state value triggers recomposition, so the values derived below are recomputed rather than
    // cached.
    val state by GroupScreenSessionManager.state.collectAsState()

    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("🖥 Chia sẻ màn hình trong nhóm")

            if (session.isLeader) {
                OutlinedButton(
                    onClick = {
                        GroupScreenSessionManager.toggleFromLeader()
                    },
                    enabled = state.sourcePhase !in setOf(
                        SourcePhase.REQUESTED,
                        SourcePhase.NEED_CAPTURE
                    )
                ) {
                    // READY and STREAMING both show the stop label, so the button acts as stop
                    // once capture is ready, even before frames flow. Every other phase shows the
                    // start label.
                    Text(
                        if (state.sourcePhase == SourcePhase.STREAMING || state.sourcePhase == SourcePhase.READY) {
                            "■ Dừng chia sẻ"
                        } else {
                            "Phát màn hình"
                        }
                    )
                }

                // An empty message hides the line entirely instead of leaving a blank row.
                if (state.sourceMessage.isNotEmpty()) {
                    Text(state.sourceMessage)
                }
            } else {
                // Non-leaders infer that sharing is active purely from viewKey being non-null.
                Text(
                    if (state.viewKey != null) {
                        "Nhóm trưởng đang chia sẻ màn hình"
                    } else {
                        "Chưa có màn hình nhóm"
                    }
                )
            }

            // Shown to leader and members alike, only when a view exists but the viewer is hidden.
            if (state.viewKey != null && !state.showViewer) {
                OutlinedButton(
                    onClick = { GroupScreenSessionManager.reopenViewer() }
                ) {
                    Text("Xem lại")
                }
            }
        }
    }
}

@Composable
fun GroupScreenViewerScreen(onClose: () -> Unit) {
    val state by GroupScreenSessionManager.state.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // Local copy so the null check below smart-casts the state property.
        val bitmap = state.viewBitmap

        if (bitmap != null) {
            // Fit keeps the frame's aspect ratio, letterboxed against the black background.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Màn hình nhóm đang trình bày",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } else {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                CircularProgressIndicator(color = Color.White)
                // ifBlank falls back to the default waiting text when viewMessage is empty or only
                // whitespace.
                Text(
                    text = state.viewMessage.ifBlank { "Đang chờ khung hình nhóm..." },
                    color = Color.White
                )
            }
        }

        // Declared last in the Box, so it is drawn above the image; it only calls the caller's
        // onClose and changes no manager state itself.
        Button(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
        ) {
            Text("Đóng")
        }
    }
}
