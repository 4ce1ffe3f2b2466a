/*
 * Draws the audio controls for a slide exercise: play, pause and stop buttons, a volume slider,
 * and a seek slider with a time label. The caller owns all state. This code reads the enable
 * flags, volume, position and duration, and reports user input only through the callbacks, so
 * nothing moves until the caller passes new values back in. BoxWithConstraints picks one of three
 * layouts by width and reuses the same three composable lambdas in each. Both sliders go through
 * AudioSlider, which clamps the value and draws its own thumb and track. The icons are vector
 * shapes painted on a Canvas by AudioIcon.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SlideExerciseAudioControls(
    playEnabled: Boolean,
    pauseEnabled: Boolean,
    stopEnabled: Boolean,
    onPlay: () -> Unit,
    onPause: () -> Unit,
    onStop: () -> Unit,
    volume: Float,
    onVolumeChange: (Float) -> Unit,
    position: Float,
    duration: Int,
    onPositionChange: (Float) -> Unit,
    onPositionChangeFinished: () -> Unit,
    timeLabel: String,
    modifier: Modifier = Modifier,
) {
    // The padding modifier sits before the constraints are read, so the maxWidth tested below is
    // the width left after the 4.dp side padding.
    BoxWithConstraints(modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 0.dp)) {
        // Only one branch of the when runs in a composition, so defining the controls once as
        // lambdas still puts each control on screen exactly once.
        val buttons: @Composable () -> Unit = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                AudioIconButton(AudioGlyph.PLAY, "Nghe", playEnabled, onPlay)
                AudioIconButton(AudioGlyph.PAUSE, "Tạm dừng", pauseEnabled, onPause)
                AudioIconButton(AudioGlyph.STOP, "Dừng", stopEnabled, onStop)
            }
        }
        // The caller of this lambda passes the Modifier, so each layout chooses between a weighted
        // share and full width. Inside, the slider's weight takes whatever width the 21.dp icon
        // leaves.
        val volumeControl: @Composable (Modifier) -> Unit = { target ->
            Row(target, Arrangement.spacedBy(4.dp), Alignment.CenterVertically) {
                // The muted glyph shows only when volume is exactly 0f or below.
                AudioIcon(
                    glyph = if (volume > 0f) AudioGlyph.VOLUME else AudioGlyph.MUTED,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(21.dp),
                )
                AudioSlider(volume, 0f..1f, true, onVolumeChange, "Âm lượng", Modifier.weight(1f))
            }
        }
        // Duration is coerced to at least 1 so the range is never 0..0. An empty range would make
        // AudioSlider divide by zero. For example, duration 0 gives the range 0f..1f with the
        // slider disabled.
        val progressControl: @Composable (Modifier) -> Unit = { target ->
            Row(target, Arrangement.spacedBy(6.dp), Alignment.CenterVertically) {
                AudioSlider(
                    value = position,
                    range = 0f..duration.coerceAtLeast(1).toFloat(),
                    enabled = duration > 0,
                    onChange = onPositionChange,
                    label = "Tiến trình phát",
                    modifier = Modifier.weight(1f),
                    onFinished = onPositionChangeFinished,
                )
                Text(
                    text = timeLabel,
                    fontSize = 11.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }

        // Wide: one row; medium: buttons and volume above progress; narrow: everything stacked.
        when {
            // In the single row, the three 48.dp buttons take their natural width, and the rest is
            // split between volume and progress in a ratio of 1 to 1.65.
            maxWidth >= 520.dp -> Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                buttons()
                volumeControl(Modifier.weight(1f))
                progressControl(Modifier.weight(1.65f))
            }
            maxWidth >= 300.dp -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    buttons()
                    volumeControl(Modifier.weight(1f))
                }
                progressControl(Modifier.fillMaxWidth())
            }
            else -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Centering the buttons in a full-width Box keeps them in the middle, while volume
                // and progress stretch edge to edge beneath them.
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { buttons() }
                volumeControl(Modifier.fillMaxWidth())
                progressControl(Modifier.fillMaxWidth())
            }
        }
    }
}

@Composable
private fun AudioIconButton(
    glyph: AudioGlyph,
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Each button is 48.dp so it keeps a full touch target even though its glyph is only 23.dp.
    // The label becomes its accessibility description because the button has no text.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(48.dp).semantics { contentDescription = label },
    ) {
        AudioIcon(
            glyph = glyph,
            color = if (enabled) AudioBlue else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.3f),
            modifier = Modifier.size(23.dp),
        )
    }
}

/**
 * The opt-in is needed because this uses the Slider overload that takes custom thumb and track
 * lambdas.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AudioSlider(
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    enabled: Boolean,
    onChange: (Float) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    onFinished: (() -> Unit)? = null,
) {
    // Clamping guards against a position outside the range, such as a stale position after the
    // duration shrinks, before it reaches Slider.
    val safeValue = value.coerceIn(range.start, range.endInclusive)
    // The custom track ignores Slider's own fill, so the filled share is computed here. For
    // example, a range of 0..200 with value 50 gives 0.25. The divisor is nonzero only because
    // callers pass ranges that are not empty.
    val fraction = ((safeValue - range.start) / (range.endInclusive - range.start)).coerceIn(0f, 1f)
    val active = if (enabled) AudioBlue else Color(0xFFAAB8C7)
    // Volume passes no onFinished, so only the seek slider reports the end of a drag.
    Slider(
        value = safeValue,
        onValueChange = onChange,
        onValueChangeFinished = onFinished,
        enabled = enabled,
        valueRange = range,
        modifier = modifier.height(48.dp).semantics { contentDescription = label },
        thumb = { Box(Modifier.size(12.dp).background(active, CircleShape)) },
        track = {
            Box(
                Modifier.fillMaxWidth().height(4.dp).background(AudioTrack, CircleShape),
                contentAlignment = Alignment.TopStart,
            ) { Box(Modifier.fillMaxWidth(fraction).height(4.dp).background(active, CircleShape)) }
        },
    )
}

@Composable
private fun AudioIcon(glyph: AudioGlyph, color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        // Glyphs are drawn in a 24x24 coordinate space scaled to the canvas size.
        val sx = size.width / 24f
        val sy = size.height / 24f
        // The scale also applies to stroke widths, so the 1.7 and 1.8 strokes below shrink or grow
        // with the icon.
        withTransform({ scale(sx, sy, Offset.Zero) }) {
            when (glyph) {
                // The triangle points right, from the left edge at x 7 to its tip at (20, 12).
                AudioGlyph.PLAY -> drawPath(
                    Path().apply { moveTo(7f, 4f); lineTo(20f, 12f); lineTo(7f, 20f); close() },
                    color,
                )
                AudioGlyph.PAUSE -> {
                    drawRect(color, Offset(6f, 4f), Size(4f, 16f))
                    drawRect(color, Offset(14f, 4f), Size(4f, 16f))
                }
                AudioGlyph.STOP -> drawRect(color, Offset(5f, 5f), Size(14f, 14f))
                // The speaker body is shared. VOLUME then adds sound-wave arcs, and MUTED adds a
                // cross.
                AudioGlyph.VOLUME, AudioGlyph.MUTED -> {
                    drawPath(
                        Path().apply {
                            moveTo(2f, 9f); lineTo(6f, 9f); lineTo(11f, 4f)
                            lineTo(11f, 20f); lineTo(6f, 15f); lineTo(2f, 15f); close()
                        },
                        color,
                    )
                    if (glyph == AudioGlyph.VOLUME) {
                        // Both arcs are centered at (12, 12), with radii 6 and 10, and sweep 90
                        // degrees starting at -45, which places them on the right side of the
                        // speaker.
                        drawArc(color, -45f, 90f, false, Offset(6f, 6f), Size(12f, 12f), style = Stroke(1.7f, cap = StrokeCap.Round))
                        drawArc(color, -45f, 90f, false, Offset(2f, 2f), Size(20f, 20f), style = Stroke(1.7f, cap = StrokeCap.Round))
                    } else {
                        // The two diagonals cross inside the square from (15, 9) to (21, 15), to
                        // the right of the speaker.
                        drawLine(color, Offset(15f, 9f), Offset(21f, 15f), 1.8f, StrokeCap.Round)
                        drawLine(color, Offset(21f, 9f), Offset(15f, 15f), 1.8f, StrokeCap.Round)
                    }
                }
            }
        }
    }
}

/**
 * Enabled buttons and active slider parts share this color, and AudioTrack fills the unplayed part
 * of each track.
 */
private val AudioBlue = Color(0xFF1976D2)
private val AudioTrack = Color(0xFFD5E0EB)
