/*
 * Shows a fullscreen viewer for a broadcast screen area, driven entirely by the state flow of
 * ScreenAreaBroadcastSessionManager. When the state's codec is H264, a decoder surface sized to
 * the video's aspect ratio is drawn, with phase text on top. Otherwise the latest bitmap frame is
 * drawn, or a spinner or message stands in while no frame exists. While the state flags
 * fullscreen, an effect hides the system bars of the hosting Activity and restores them when the
 * flag drops or the screen leaves composition. The close button only calls the caller's onClose.
 */
package com.example.vidoclient.broadcast.screenareabroadcast

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.example.vidoclient.broadcast.screenareabroadcast.h264.H264AreaBroadcastSurface

// Walks the ContextWrapper chain to find the hosting Activity.
private fun Context.findBroadcastActivity(): Activity? {
    var current = this
    // Activity is itself a ContextWrapper, so the check sits inside the loop; the walk ends with
    // null once a base context is not a wrapper.
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

@Composable
fun ScreenAreaBroadcastScreen(
    onClose: () -> Unit
) {
    val state by ScreenAreaBroadcastSessionManager.state.collectAsState()
    val context = LocalContext.current
    // Null when no Activity hosts the composition; the effect below then does nothing.
    val activity = context.findBroadcastActivity()

    // Hide the system bars while in fullscreen and restore them when leaving.
    DisposableEffect(activity, state.fullscreen) {
        // The effect is keyed on activity and fullscreen, so turning fullscreen off runs the
        // previous disposal, which brings the bars back.
        val window = activity?.window
        if (window == null || !state.fullscreen) {
            // DisposableEffect must return a disposal result even when nothing was changed.
            onDispose { }
        } else {
            val decorView = window.decorView
            // Captured before any change; only the legacy branch uses it, to put back exactly the
            // flags present on entry.
            val previousLegacyFlags = decorView.systemUiVisibility
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Read bar visibility before hiding so disposal re-shows the bars only if they
                // were visible on entry. Null insets (view not attached) count as visible. The
                // status and navigation bars are asked for: systemBars() also holds the caption
                // bar, which a window without one never reports visible.
                val wereBarsVisible = decorView.rootWindowInsets
                    ?.isVisible(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars()) ?: true
                val controller = window.insetsController
                if (controller != null) {
                    // A swipe shows the bars for a moment, and they hide again without leaving
                    // fullscreen.
                    controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    controller.hide(WindowInsets.Type.systemBars())
                }
                onDispose {
                    if (wereBarsVisible) {
                        window.insetsController?.show(WindowInsets.Type.systemBars())
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                decorView.systemUiVisibility = previousLegacyFlags or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                onDispose {
                    @Suppress("DEPRECATION")
                    decorView.systemUiVisibility = previousLegacyFlags
                }
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        if (state.videoCodec == ScreenAreaBroadcastProtocol.VideoCodec.H264) {
            BoxWithConstraints(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                // Zero or unknown dimensions fall back to 16:9 so aspectRatio never gets zero or
                // NaN.
                val videoAspect = if (state.videoWidth > 0 && state.videoHeight > 0) {
                    state.videoWidth.toFloat() / state.videoHeight.toFloat()
                } else {
                    16f / 9f
                }
                // Width and height are in dp; coerceAtLeast(1f) avoids dividing by a zero height.
                val containerAspect = maxWidth.value / maxHeight.value.coerceAtLeast(1f)
                // For example, a 1000x500 dp container (2.0) with a 1280x720 video (about 1.78)
                // fills the height: 500 dp tall and about 889 dp wide, with bars at the sides. A
                // narrower container fills the width instead.
                val surfaceModifier = if (containerAspect >= videoAspect) {
                    Modifier
                        .fillMaxHeight()
                        .aspectRatio(videoAspect)
                } else {
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(videoAspect)
                }
                // A new sessionId throws away the surface and its remembered state and builds a
                // fresh one.
                key(state.sessionId) {
                    H264AreaBroadcastSurface(modifier = surfaceModifier)
                }
            }

            // Drawn after the surface, so the text sits centred over the video; PLAYING and IDLE
            // add nothing on top.
            when (state.phase) {
                ScreenAreaBroadcastPhase.CONNECTING -> {
                    Text(
                        text = state.message.ifBlank { "Đang kết nối H.264..." },
                        modifier = Modifier.padding(24.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                }

                ScreenAreaBroadcastPhase.ERROR -> {
                    Text(
                        text = state.message.ifBlank { "Không nhận được H.264 khu vực" },
                        modifier = Modifier.padding(24.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center
                    )
                }

                else -> Unit
            }
        } else {
            val frame = state.bitmap
            // A frame is shown whenever one exists, whatever the phase, so the last image stays
            // visible after an ERROR or IDLE.
            if (frame != null) {
                Image(
                    bitmap = frame.asImageBitmap(),
                    contentDescription = "Vùng màn hình giáo viên đang phát",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            } else {
                when (state.phase) {
                    // PLAYING with no bitmap yet means waiting for the first frame, so it shares
                    // the spinner with CONNECTING.
                    ScreenAreaBroadcastPhase.CONNECTING,
                    ScreenAreaBroadcastPhase.PLAYING -> CircularProgressIndicator(color = Color.White)

                    ScreenAreaBroadcastPhase.ERROR -> {
                        Text(
                            text = state.message.ifBlank { "Không nhận được vùng phát" },
                            modifier = Modifier.padding(24.dp),
                            color = Color.White,
                            textAlign = TextAlign.Center
                        )
                    }

                    ScreenAreaBroadcastPhase.IDLE -> {
                        Text("Đã dừng xem phát khu vực", color = Color.White)
                    }
                }
            }
        }

        // Declared last so it draws above the video; align(TopEnd) overrides the Box's centre
        // alignment.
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
            Icon(
                imageVector = Icons.Default.Close,
                contentDescription = "Đóng xem phát",
                modifier = Modifier.size(20.dp)
            )
        }
    }
}
