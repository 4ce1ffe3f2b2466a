/*
 * Wraps one MediaPlayer for a single cached audio file and exposes its state as Compose state so
 * the UI recomposes on change. play lazily creates the player from SlideExerciseMediaCache,
 * prepares it asynchronously and starts it once prepared, while later calls resume the existing
 * player. AudioPlaybackCoordinator lets one controller play at a time: play claims it and pauses
 * the previous owner, and pause, stop, completion, failure and dispose give the claim up. Any
 * player exception goes through fail, which drops the player and enters ERROR, so the next play
 * rebuilds it. The caller must poll refresh while playing for position to advance.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.example.vidoclient.tab.learning_material.slideexercise.SlideExerciseMediaCache

internal class AudioController(
    private val context: Context,
    private val fileName: String,
) {
    var status by mutableStateOf(AudioStatus.IDLE)
        private set
    /**
     * Duration and position are in milliseconds as reported by MediaPlayer, and position changes
     * only on pause, seek, refresh, stop or completion.
     */
    var duration by mutableStateOf(0)
        private set
    var position by mutableStateOf(0)
        private set
    var volume by mutableStateOf(1f)
        private set
    var error by mutableStateOf<String?>(null)
        private set

    private var player: MediaPlayer? = null
    /**
     * Set by play and cleared by pause and stop, so pausing during PREPARING leaves the player
     * READY instead of starting it.
     */
    private var startWhenPrepared = false

    fun play() {
        // Repeated taps while preparing or playing are ignored, so a second player is never
        // created for them.
        if (status == AudioStatus.PLAYING || status == AudioStatus.PREPARING) return
        AudioPlaybackCoordinator.claim(this)
        error = null
        // Resume path: a prepared player is restarted without re-preparing.
        if (player != null && (status == AudioStatus.READY || status == AudioStatus.PAUSED)) {
            runCatching {
                player?.start()
                status = AudioStatus.PLAYING
            }.onFailure { fail() }
            return
        }
        val file = SlideExerciseMediaCache.file(context, fileName)
        if (file == null) {
            fail("Không tìm thấy file âm thanh trong bộ nhớ đệm.")
            return
        }
        // Any stale player left from IDLE or a previous state is released before a new one is
        // built.
        releasePlayer()
        duration = 0
        position = 0
        startWhenPrepared = true
        status = AudioStatus.PREPARING
        try {
            val mp = MediaPlayer()
            player = mp
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build(),
            )
            mp.setDataSource(file.absolutePath)
            mp.setOnPreparedListener { prepared ->
                if (player !== prepared) return@setOnPreparedListener
                runCatching {
                    duration = prepared.duration.coerceAtLeast(0)
                    // Applies a volume chosen before preparation finished.
                    prepared.setVolume(volume, volume)
                    status = AudioStatus.READY
                    if (startWhenPrepared) {
                        prepared.start()
                        status = AudioStatus.PLAYING
                    }
                    startWhenPrepared = false
                }.onFailure { fail() }
            }
            mp.setOnCompletionListener { completed ->
                if (player !== completed) return@setOnCompletionListener
                runCatching {
                    // Rewinds on completion and keeps the player, so the next play restarts from
                    // zero without re-preparing.
                    completed.seekTo(0)
                    position = 0
                    status = AudioStatus.READY
                    AudioPlaybackCoordinator.clear(this@AudioController)
                }.onFailure { fail() }
            }
            mp.setOnErrorListener { failed, _, _ ->
                if (player === failed) fail()
                // Returning true marks the error handled, so MediaPlayer does not also call the
                // completion listener.
                true
            }
            mp.prepareAsync()
        } catch (_: Exception) {
            fail()
        }
    }

    fun pause() {
        startWhenPrepared = false
        if (status == AudioStatus.PLAYING) {
            runCatching {
                val current = player ?: return
                current.pause()
                // Clamped to the known duration, e.g. a duration of 0 always gives position 0.
                position = current.currentPosition.coerceIn(0, duration)
                status = AudioStatus.PAUSED
            }.onFailure { fail() }
        }
        AudioPlaybackCoordinator.clear(this)
    }

    fun stop() {
        startWhenPrepared = false
        AudioPlaybackCoordinator.clear(this)
        when (status) {
            // A player still preparing is discarded, and because the field is nulled its prepared
            // callback fails the identity check.
            AudioStatus.PREPARING -> {
                releasePlayer()
                position = 0
                duration = 0
                status = AudioStatus.IDLE
            }

            // The player is kept and rewound rather than released, so a later play resumes from
            // READY.
            AudioStatus.PLAYING, AudioStatus.PAUSED, AudioStatus.READY -> {
                runCatching {
                    val current = player ?: return
                    if (status == AudioStatus.PLAYING) current.pause()
                    current.seekTo(0)
                    position = 0
                    status = AudioStatus.READY
                }.onFailure { fail() }
            }

            else -> Unit
        }
    }

    fun changeVolume(value: Float) {
        // Stored even without a player, and onPrepared applies it later.
        volume = value.coerceIn(0f, 1f)
        if (status !in setOf(AudioStatus.PLAYING, AudioStatus.PAUSED, AudioStatus.READY)) return
        runCatching { player?.setVolume(volume, volume) }.onFailure { fail() }
    }

    fun seek(value: Int) {
        // Ignored until the duration is known; e.g. seek(90000) on a 60000 ms track moves to
        // 60000.
        if (duration <= 0 || status !in setOf(AudioStatus.PLAYING, AudioStatus.PAUSED, AudioStatus.READY)) return
        runCatching {
            val target = value.coerceIn(0, duration)
            player?.seekTo(target)
            position = target
        }.onFailure { fail() }
    }

    fun refresh() {
        if (status != AudioStatus.PLAYING) return
        runCatching {
            position = (player?.currentPosition ?: 0).coerceIn(0, duration)
        }.onFailure { fail() }
    }

    /**
     * Resets to a blank ERROR state with no player, which play treats like IDLE and rebuilds from
     * the cache.
     */
    private fun fail(
        message: String = "Không phát được âm thanh. Bấm Nghe để thử lại.",
    ) {
        releasePlayer()
        AudioPlaybackCoordinator.clear(this)
        startWhenPrepared = false
        duration = 0
        position = 0
        error = message
        status = AudioStatus.ERROR
    }

    private fun releasePlayer() {
        val old = player
        // The field is cleared before release so late callbacks from the old player are ignored.
        player = null
        old?.let { runCatching { it.release() } }
    }

    /**
     * Unlike stop, status is left unchanged here.
     */
    fun dispose() {
        startWhenPrepared = false
        AudioPlaybackCoordinator.clear(this)
        releasePlayer()
    }
}
