/*
 * Shows the teacher's broadcast screen full-size on a black background and redraws whenever the
 * shared session state in ScreenBroadcastSessionManager changes. The codec in that state selects
 * the output: H.264 frames go to H264BroadcastSurface, and any other codec draws the latest bitmap
 * frame. A status text or spinner is centred over the output according to the session phase. The
 * close button only calls onClose and does not touch the session state itself.
 */
package com.example.vidoclient.broadcast.screenbroadcast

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
import com.example.vidoclient.broadcast.screenbroadcast.h264.H264BroadcastSurface

@Composable
fun ScreenBroadcastScreen(
    onClose: () -> Unit
) {
    // collectAsState without an initial value reads a StateFlow, so each new state value
    // recomposes this screen, including a change of codec.
    val state by ScreenBroadcastSessionManager.state.collectAsState()

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // In H.264 mode the surface is always drawn, and status text is laid over it in the
        // centre. PLAYING and IDLE add nothing, so the surface shows through on its own.
        if (state.videoCodec == ScreenBroadcastProtocol.VideoCodec.H264) {
            H264BroadcastSurface(modifier = Modifier.fillMaxSize())

            when (state.phase) {
                ScreenBroadcastPhase.CONNECTING -> {
                    Text(
                        text = state.message.ifBlank { "Đang kết nối H.264..." },
                        modifier = Modifier.padding(24.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                }

                ScreenBroadcastPhase.ERROR -> {
                    Text(
                        text = state.message.ifBlank { "Không nhận được H.264" },
                        modifier = Modifier.padding(24.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                }

                else -> Unit
            }
        } else {
            // Copying the bitmap into a local value keeps the null check and the drawing on the
            // same frame.
            val bitmap = state.bitmap
            if (bitmap != null) {
                // ContentScale.Fit keeps the aspect ratio, so any leftover space shows the black
                // background.
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "Màn hình giáo viên",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                // The spinner covers PLAYING too: the session may already be playing before its
                // first bitmap arrives.
                when (state.phase) {
                    ScreenBroadcastPhase.CONNECTING,
                    ScreenBroadcastPhase.PLAYING -> {
                        CircularProgressIndicator(color = Color.White)
                    }

                    ScreenBroadcastPhase.ERROR -> {
                        Text(
                            text = state.message.ifBlank { "Không nhận được màn hình giáo viên" },
                            modifier = Modifier.padding(24.dp),
                            color = Color.White,
                            textAlign = TextAlign.Center
                        )
                    }

                    // Unlike ERROR, IDLE ignores state.message and always shows fixed text.
                    ScreenBroadcastPhase.IDLE -> {
                        Text(
                            text = "Đã dừng phát màn hình",
                            color = Color.White
                        )
                    }
                }
            }
        }

        // The button is declared last in the Box, so it is drawn above the surface or image.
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
