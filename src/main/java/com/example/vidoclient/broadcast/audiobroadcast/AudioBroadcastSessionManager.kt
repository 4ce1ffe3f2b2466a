/*
 * Plays a live HLS audio stream through one ExoPlayer held by a singleton and publishes progress
 * as a StateFlow of State. start and stop move their work to the main thread through onMain, and
 * every field here is read and written there. start releases any earlier player before building a
 * new one, unless that same URL already has a player. Listener callbacks and the live monitor
 * compare player with the instance they captured, so events from a released player are ignored.
 * Media3's live configuration keeps the stream near the live edge by adjusting speed, and the
 * monitor seeks when lag grows too large.
 */
package com.example.vidoclient.broadcast.audiobroadcast

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object AudioBroadcastSessionManager {

    private const val TAG = "VIDO_AUDIO_BROADCAST"

    // Giữ khoảng 1.2s sau điểm LIVE.
    private const val TARGET_LIVE_OFFSET_MS = 1_200L
    /**
     * Lag beyond which the monitor forces a seek; it is above the 2400 ms max offset given to
     * Media3, so speed adjustment acts first.
     */
    private const val MAX_LAG_MS = 2_700L
    private const val LIVE_CHECK_INTERVAL_MS = 1_500L
    /**
     * Minimum gap between lag-triggered seeks, measured against lastLiveSeekAtMs on the
     * elapsedRealtime clock; the initial seek also starts this window.
     */
    private const val LIVE_SEEK_COOLDOWN_MS = 5_000L

    /**
     * The defaults describe a stopped session, so State() is the reset value used by stop and the
     * failure paths.
     */
    data class State(
        val active: Boolean = false,
        val isPlaying: Boolean = false,
        val url: String = "",
        val status: String = "Đã dừng",
        val error: String = ""
    )

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState

    private var player: ExoPlayer? = null
    private var currentUrl: String = ""
    private val mainHandler = Handler(Looper.getMainLooper())
    private var liveMonitor: Runnable? = null
    /**
     * 0 means no seek yet, so the first lag seek passes the cooldown once the device has been up
     * longer than 5 s.
     */
    private var lastLiveSeekAtMs = 0L

    fun start(context: Context, url: String) {
        val appContext = context.applicationContext
        val normalizedUrl = url.trim()

        onMain {
            // A bad URL also tears down any current session, so invalid input stops the old audio
            // instead of leaving it playing.
            if (!AudioBroadcastProtocol.isValidHlsUrl(normalizedUrl)) {
                releaseInternal()
                mutableState.value = State(error = "URL HLS không hợp lệ hoặc bị rỗng")
                Log.e(TAG, "Bỏ qua START: URL HLS không hợp lệ: $normalizedUrl")
                return@onMain
            }

            // Repeating START with the same trimmed URL keeps the running player; a different URL
            // falls through to a full restart.
            if (player != null && currentUrl == normalizedUrl) {
                Log.d(TAG, "Bỏ qua START trùng phiên")
                return@onMain
            }

            releaseInternal()
            currentUrl = normalizedUrl
            mutableState.value = State(
                active = true,
                url = normalizedUrl,
                status = "Đang kết nối âm thanh..."
            )

            try {
                val exoPlayer = ExoPlayer.Builder(appContext).build()
                // Local to this player, so the initial seek runs only on its first READY with live
                // media.
                var initialLiveSeekDone = false
                player = exoPlayer

                exoPlayer.addListener(object : Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // A released player may still deliver callbacks; this check drops them.
                        if (player !== exoPlayer) return

                        if (playbackState == Player.STATE_READY && !initialLiveSeekDone && exoPlayer.isCurrentMediaItemLive) {
                            initialLiveSeekDone = true
                            seekNearLive(exoPlayer, reason = "initial")
                        }

                        val status = when (playbackState) {
                            Player.STATE_BUFFERING -> "Đang tải luồng HLS..."
                            Player.STATE_READY -> "Đã nhận âm thanh"
                            Player.STATE_ENDED -> "Luồng âm thanh đã kết thúc"
                            else -> "Đang chuẩn bị phát..."
                        }
                        // copy keeps isPlaying, url and error, changing only the status text.
                        mutableState.value = mutableState.value.copy(status = status)
                        Log.d(TAG, "playerState=$playbackState url=$normalizedUrl")
                    }

                    override fun onIsPlayingChanged(isPlaying: Boolean) {
                        if (player !== exoPlayer) return
                        mutableState.value = mutableState.value.copy(
                            isPlaying = isPlaying,
                            status = if (isPlaying) "Đang nghe âm thanh giáo viên" else mutableState.value.status
                        )
                        Log.d(TAG, "isPlaying=$isPlaying")
                    }

                    override fun onPlayerError(error: PlaybackException) {
                        if (player !== exoPlayer) return

                        // Falling behind the live window is recovered in place: jump to the
                        // default position, re-prepare and resume, with no error published.
                        if (error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
                            Log.w(TAG, "Đã tụt khỏi cửa sổ LIVE, đang khôi phục", error)
                            exoPlayer.seekToDefaultPosition()
                            exoPlayer.prepare()
                            exoPlayer.playWhenReady = true
                            return
                        }

                        // Other errors leave the player allocated and active true; only the state
                        // reports the failure.
                        val message = "Media3 errorCode=${error.errorCode}: ${error.message.orEmpty()}"
                        mutableState.value = mutableState.value.copy(
                            isPlaying = false,
                            status = "Lỗi phát âm thanh",
                            error = message
                        )
                        Log.e(TAG, "Phát HLS thất bại: $normalizedUrl", error)
                    }
                })

                // The second argument lets ExoPlayer manage audio focus itself.
                exoPlayer.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(C.USAGE_MEDIA)
                        .setContentType(C.AUDIO_CONTENT_TYPE_SPEECH)
                        .build(),
                    true
                )

                // Target 1200 ms behind live, allowed range 800 to 2400 ms, with playback speed
                // held between 0.98 and 1.05 while catching up.
                val mediaItem = MediaItem.Builder()
                    .setUri(normalizedUrl)
                    .setMimeType(MimeTypes.APPLICATION_M3U8)
                    .setLiveConfiguration(
                        MediaItem.LiveConfiguration.Builder()
                            .setTargetOffsetMs(TARGET_LIVE_OFFSET_MS)
                            .setMinOffsetMs(800L)
                            .setMaxOffsetMs(2_400L)
                            // Nhẹ thôi, không tua nhanh quá.
                            .setMinPlaybackSpeed(0.98f)
                            .setMaxPlaybackSpeed(1.05f)
                            .build()
                    )
                    .build()

                exoPlayer.setMediaItem(mediaItem)
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
                startLiveMonitor(exoPlayer)
                Log.i(TAG, "Bắt đầu nghe HLS: $normalizedUrl")
            } catch (error: Exception) {
                Log.e(TAG, "Không tạo được ExoPlayer", error)
                // Any failure while building resets to an inactive state carrying the error text.
                releaseInternal()
                mutableState.value = State(
                    active = false,
                    error = "Không khởi động được ExoPlayer: ${error.message.orEmpty()}"
                )
            }
        }
    }

    fun stop() {
        onMain {
            // The state is reset even when nothing was running; only the log depends on an active
            // session.
            if (player != null || mutableState.value.active) {
                Log.i(TAG, "STOP âm thanh giáo viên")
            }
            releaseInternal()
            mutableState.value = State()
        }
    }

    private fun seekNearLive(exoPlayer: ExoPlayer, reason: String) {
        if (player !== exoPlayer || !exoPlayer.isCurrentMediaItemLive) return
        val duration = exoPlayer.duration
        // For example, a duration of 30000 ms gives a target of 28800 ms; an unset duration or one
        // of 1200 ms or less falls back to the default position.
        val target = if (duration != C.TIME_UNSET && duration > TARGET_LIVE_OFFSET_MS) {
            duration - TARGET_LIVE_OFFSET_MS
        } else {
            null
        }
        if (target != null && exoPlayer.isCommandAvailable(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)) {
            exoPlayer.seekTo(target)
        } else if (exoPlayer.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) {
            exoPlayer.seekToDefaultPosition()
        } else {
            // With neither seek command available, nothing moves and the cooldown is not
            // restarted.
            return
        }
        lastLiveSeekAtMs = SystemClock.elapsedRealtime()
        Log.i(TAG, "Bám LIVE ($reason), duration=$duration, target=$TARGET_LIVE_OFFSET_MS")
    }

    private fun startLiveMonitor(exoPlayer: ExoPlayer) {
        stopLiveMonitor()
        liveMonitor = object : Runnable {
            override fun run() {
                if (player !== exoPlayer) return
                // Lag is checked only while live, dynamic, ready and playing; otherwise the check
                // just reschedules.
                if (exoPlayer.isCurrentMediaItemLive &&
                    exoPlayer.isCurrentMediaItemDynamic &&
                    exoPlayer.playbackState == Player.STATE_READY &&
                    exoPlayer.isPlaying
                ) {
                    // Prefers Media3's live offset; if unknown it falls back to duration minus
                    // position, clamped at zero. For example, duration 20000 and position 16500
                    // give 3500 ms, above 2700, so a seek follows if 5 s have passed since the
                    // last one.
                    val measuredLag = exoPlayer.currentLiveOffset
                        .takeIf { it != C.TIME_UNSET && it >= 0L }
                        ?: exoPlayer.duration
                            .takeIf { it != C.TIME_UNSET }
                            ?.minus(exoPlayer.currentPosition)
                            ?.coerceAtLeast(0L)

                    if (measuredLag != null) {
                        Log.d(TAG, "LIVE lagMs=$measuredLag, position=${exoPlayer.currentPosition}")
                        val now = SystemClock.elapsedRealtime()
                        if (measuredLag > MAX_LAG_MS && now - lastLiveSeekAtMs >= LIVE_SEEK_COOLDOWN_MS) {
                            seekNearLive(exoPlayer, reason = "lag=$measuredLag")
                        }
                    }
                }
                // The runnable reposts itself; the loop ends only through removeCallbacks or the
                // stale-player return above.
                mainHandler.postDelayed(this, LIVE_CHECK_INTERVAL_MS)
            }
        }
        mainHandler.postDelayed(liveMonitor!!, LIVE_CHECK_INTERVAL_MS)
    }

    private fun stopLiveMonitor() {
        liveMonitor?.let { mainHandler.removeCallbacks(it) }
        liveMonitor = null
    }

    private fun releaseInternal() {
        stopLiveMonitor()
        // Clearing the timestamp means a new session's first lag seek is not held back by the old
        // session's cooldown.
        lastLiveSeekAtMs = 0L
        val old = player
        // player is cleared before stop and release, so callbacks fired during teardown fail the
        // identity checks.
        player = null
        currentUrl = ""
        if (old != null) {
            // Separate runCatching blocks make sure release still runs if stop throws.
            runCatching { old.stop() }
            runCatching { old.release() }
        }
    }

    private fun onMain(action: () -> Unit) {
        // From a background thread the action is only queued, so start and stop return before
        // their work has run.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }
}
