/*
 * Renders the shared camera session state full-screen on black, collecting it from
 * CameraBroadcastSessionManager so every published change recomposes the view. A received frame
 * always wins; without one, the phase picks a spinner, an error text or a stopped text. A small
 * round close button sits in the top-right corner and only calls onClose, leaving it to the caller
 * to tell the manager to stop or close.
 */
package com.example.vidoclient.broadcast.camerabroadcast

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun CameraBroadcastScreen(onClose: () -> Unit) {
    val state by CameraBroadcastSessionManager.state.collectAsState()
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The frame check comes before the phase, so a PLAYING state holding a bitmap shows the
        // image, while ERROR updates clear the bitmap and fall through to the error text.
        state.bitmap?.let { bitmap ->
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = "Camera giáo viên",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        } ?: when (state.phase) {
            // PLAYING without a frame keeps the spinner, which covers the gap after the receiver
            // reports it is receiving but before the first bitmap arrives.
            CameraBroadcastPhase.CONNECTING,
            CameraBroadcastPhase.PLAYING -> CircularProgressIndicator(color = Color.White)
            // A blank message falls back to a fixed text, so the error view is never empty.
            CameraBroadcastPhase.ERROR -> Text(
                text = state.message.ifBlank { "Không nhận được hình ảnh camera" },
                color = Color.White,
                modifier = Modifier.padding(24.dp),
                textAlign = TextAlign.Center
            )
            // IDLE is the default state, which the manager sets after noteStart, closeViewer or
            // stop.
            CameraBroadcastPhase.IDLE -> Text("Đã dừng xem camera", color = Color.White)
        }

        // Declared after the content inside the Box, so it is drawn on top of the image.
        Button(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(36.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Black.copy(alpha = 0.65f),
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text("X", style = MaterialTheme.typography.labelMedium)
        }
    }
}
