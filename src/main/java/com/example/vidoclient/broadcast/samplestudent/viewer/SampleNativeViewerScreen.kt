/*
 * Full-screen black viewer that observes SampleNativeViewerSessionManager.state and recomposes on
 * each change. The latest bitmap, when present, takes priority over the phase; otherwise the phase
 * picks a spinner with optional status text, an error message or a stopped notice. The close
 * button is the Box's last child, so it is drawn above the image and shown in every state.
 */
package com.example.vidoclient.broadcast.samplestudent.viewer

import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.*
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.*
import androidx.compose.ui.graphics.*
import androidx.compose.ui.layout.*
import androidx.compose.ui.text.style.*
import androidx.compose.ui.unit.*

@Composable
fun SampleNativeViewerScreen(onClose: () -> Unit) {
    // collectAsState with no initial value needs a StateFlow, whose current value is used on first
    // composition.
    val state by SampleNativeViewerSessionManager.state.collectAsState()
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        val bitmap = state.bitmap
        // A kept bitmap stays visible even in ERROR or IDLE, so status text appears only while
        // there is no frame.
        if (bitmap != null) {
            // ContentScale.Fit keeps the frame's aspect ratio, leaving black bars from the
            // background where the shapes differ.
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription =
                    "Màn hình học viên mẫu",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        } else {
            when (state.phase) {
                // PLAYING with no bitmap yet shows the same spinner as CONNECTING.
                SampleNativeViewerPhase.CONNECTING,
                SampleNativeViewerPhase.PLAYING -> {
                    CircularProgressIndicator(color = Color.White)
                    // Blank status text is left out here, whereas ERROR falls back to a default
                    // message.
                    if (state.message.isNotBlank()) {
                        Text(
                            state.message,
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(28.dp),
                            color = Color.White,
                            textAlign = TextAlign.Center,
                        )
                    }
                }

                SampleNativeViewerPhase.ERROR -> {
                    Text(
                        state.message.ifBlank { "Không xem được học viên mẫu" },
                        modifier = Modifier.padding(24.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                    )
                }

                SampleNativeViewerPhase.IDLE -> {
                    Text("Đã dừng xem học viên mẫu", color = Color.White)
                }
            }
        }
        Button(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(36.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Black.copy(alpha = 0.65f),
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(0.dp),
        ) { Text("×") }
    }
}
