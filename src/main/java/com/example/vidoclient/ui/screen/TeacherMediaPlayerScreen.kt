/*
 * Shows a full-screen video player that the user cannot operate directly and that follows text
 * commands passed in by the caller. One ExoPlayer is built per media URL with the initial
 * position, speed, volume and play state. Each new value of mediaCommandSeq makes the current
 * mediaCommand run once against that player. The player is released when the URL changes or the
 * screen leaves composition, and the close button only calls onClose.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

@Composable
fun TeacherMediaPlayerScreen(
    mediaUrl: String,
    initialPositionMs: Long,
    initialSpeed: Float,
    initialVolume: Float,
    initialPlayWhenReady: Boolean,
    mediaCommand: String,
    mediaCommandSeq: Int,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    // Keyed on mediaUrl only, so the initial* arguments take effect only when a player is built.
    // Here volume is already a 0..1 fraction, while the commands below send percentages.
    val player = remember(mediaUrl) {
        ExoPlayer.Builder(context).build().apply {
            setMediaItem(MediaItem.fromUri(mediaUrl))
            prepare()
            volume = initialVolume.coerceIn(0f, 1f)
            setPlaybackSpeed(initialSpeed.coerceIn(0.25f, 3f))
            // Zero or negative positions skip the seek, and playback starts at the beginning.
            if (initialPositionMs > 0L) {
                seekTo(initialPositionMs)
            }
            playWhenReady = initialPlayWhenReady
        }
    }

    // 教师侧播放器不显示控制条，只通过 __media_* 指令被动控制。
    // 以 mediaCommandSeq 为 key，让每条指令只执行一次（连续两条指令文本可能相同）。
    LaunchedEffect(mediaCommandSeq) {
        // This also runs on first composition, so whatever command is current at entry is applied
        // after the initial settings.
        when (val command = mediaCommand.trim()) {
            "__media_pause__" -> player.pause()
            "__media_resume__" -> player.play()
            "__media_stop__" -> {
                // Stop pauses and rewinds but keeps the media prepared, so a later resume plays
                // again from zero.
                player.pause()
                player.seekTo(0L)
            }
            else -> when {
                command.startsWith("__media_setpos__|") -> {
                    // The value is in seconds after the first "|". For example
                    // "__media_setpos__|12.5" seeks to 12500 ms. Text that does not parse falls
                    // back to 0 and rewinds, and negative values are clamped to 0.
                    val second = command.substringAfter("|").toDoubleOrNull() ?: 0.0
                    player.seekTo((second * 1000).toLong().coerceAtLeast(0L))
                }
                command.startsWith("__media_volume__|") -> {
                    // The value is a percentage. For example 50 gives 0.5, 150 is clamped to 1.0,
                    // and text that does not parse gives 0.8.
                    val volume = command.substringAfter("|").toFloatOrNull() ?: 80f
                    player.volume = (volume / 100f).coerceIn(0f, 1f)
                }
                command.startsWith("__media_speed__|") -> {
                    val speed = command.substringAfter("|").toFloatOrNull() ?: 1f
                    player.setPlaybackSpeed(speed.coerceIn(0.25f, 3f))
                }
                command.startsWith("__media_open__|") -> {
                    // The tag and the second field are skipped, and the remaining key=value fields
                    // are applied in order. For example "__media_open__|x|pos=30|spd=2|vol=50"
                    // seeks to 30000 ms, sets the speed to 2.0 and the volume to 0.5. Unknown keys
                    // are ignored.
                    val parts = command.split("|")
                    parts.drop(2).forEach { part ->
                        when {
                            part.startsWith("pos=") -> {
                                val seconds = part.removePrefix("pos=").toDoubleOrNull() ?: 0.0
                                player.seekTo((seconds * 1000).toLong().coerceAtLeast(0L))
                            }
                            part.startsWith("spd=") ->
                                player.setPlaybackSpeed(
                                    (part.removePrefix("spd=").toFloatOrNull() ?: 1f).coerceIn(0.25f, 3f)
                                )
                            part.startsWith("vol=") ->
                                player.volume =
                                    (part.removePrefix("vol=").toFloatOrNull() ?: 80f).div(100f).coerceIn(0f, 1f)
                        }
                    }
                    // An open command always leaves the player paused, whatever its previous
                    // state.
                    player.pause()
                }
            }
        }
    }

    // When the URL changes, the old player is released here once the new one replaces it.
    DisposableEffect(player) {
        onDispose { player.release() }
    }

    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        AndroidView(
            factory = {
                PlayerView(it).apply {
                    this.player = player
                    useController = false
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { playerView -> playerView.player = player },
        )
        Button(
            onClick = onClose,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(8.dp)
                .size(36.dp),
            shape = CircleShape,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.Black.copy(alpha = 0.55f),
                contentColor = Color.White
            ),
            contentPadding = PaddingValues(0.dp)
        ) {
            Text("✕")
        }
    }
}
