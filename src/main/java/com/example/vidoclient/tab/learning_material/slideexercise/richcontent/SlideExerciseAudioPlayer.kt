/*
 * Builds a card-style audio player for one slide exercise's audio file, backed by an
 * AudioController that is kept for each application context and file name and disposed when
 * replaced or removed. While the status is PLAYING, a polling loop refreshes the controller every
 * 200 ms. A local drag value overrides the polled position until the user releases the slider, and
 * only then is a seek issued. Any controller error is shown under the controls.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun SlideExerciseAudioPlayer(fileName: String, number: Int, modifier: Modifier = Modifier) {
    val context = LocalContext.current.applicationContext
    val controller = remember(context, fileName) { AudioController(context, fileName) }
    var dragPosition by remember(controller) { mutableStateOf<Float?>(null) }
    // Keyed on the controller, so the old controller is disposed whenever fileName changes or the
    // player leaves composition.
    DisposableEffect(controller) { onDispose { controller.dispose() } }
    val status = controller.status
    // Poll the playback position while audio is playing.
    LaunchedEffect(controller, status) {
        // The effect restarts whenever the status read during composition changes, and the loop
        // re-reads the status on each tick, so polling stops once playback leaves PLAYING.
        while (controller.status == AudioStatus.PLAYING) { controller.refresh(); delay(200) }
    }
    // With an upper bound of at least 1, a zero or negative duration can never give coerceIn a
    // maximum below its 0f minimum, which would throw.
    val duration = controller.duration.coerceAtLeast(1)
    // While dragging, the drag value wins over the polled position, so refreshes don't pull the
    // thumb back mid-drag.
    val currentPosition = (dragPosition ?: controller.position.toFloat()).coerceIn(0f, duration.toFloat())
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            SlideExerciseAudioControls(
                playEnabled = controller.status != AudioStatus.PLAYING && controller.status != AudioStatus.PREPARING,
                stopEnabled = controller.status == AudioStatus.PLAYING || controller.status == AudioStatus.PREPARING,
                pauseEnabled = controller.status == AudioStatus.PLAYING,
                onPlay = controller::play,
                onPause = controller::pause,
                onStop = { dragPosition = null; controller.stop() },
                volume = controller.volume,
                onVolumeChange = controller::changeVolume,
                position = currentPosition,
                duration = controller.duration,
                onPositionChange = { dragPosition = it },
                onPositionChangeFinished = { dragPosition?.let { controller.seek(it.roundToInt()) }; dragPosition = null },
                timeLabel = "${audioTime(currentPosition.roundToInt())} / ${audioTime(controller.duration)}",
            )
            controller.error?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

private fun audioTime(ms: Int): String {
    // Negative input is clamped to zero, and 125999 ms gives 125 s, shown as "02:05". Locale.ROOT
    // keeps the digits ASCII.
    val sec = ms.coerceAtLeast(0) / 1000
    return String.format(Locale.ROOT, "%02d:%02d", sec / 60, sec % 60)
}
