package com.example.vidoclient.group.voice

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AutomaticGainControl
import android.util.Log

/**
 * The microphone side of group voice, as TeachingAudioClient does it for teaching audio: the call
 * route (communication mode on the speaker), the recorder's automatic gain control, and the
 * software gain on each frame before it goes to the mixer.
 */
class GroupVoiceMicSupport(context: Context) {
    companion object {
        // Tăng âm lượng micro trước khi gửi lên mixer, như thoại giảng dạy.
        private const val MIC_GAIN = 2.2f
    }

    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private var automaticGainControl: AutomaticGainControl? = null
    private var sentFrames = 0L

    fun prepareRoute() {
        try {
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
        } catch (_: Exception) {}
    }

    fun enableAutomaticGainControl(recorder: AudioRecord) {
        try {
            if (AutomaticGainControl.isAvailable()) {
                automaticGainControl = AutomaticGainControl.create(recorder.audioSessionId)
                automaticGainControl?.setEnabled(true)
            }
        } catch (_: Exception) {}
    }

    /** Boosts the frame's 16-bit little-endian samples in place, clamped; a suppressed frame is not sent. */
    fun processMicrophoneFrame(recorder: AudioRecord, frame: ByteArray, suppress: Boolean) {
        if (suppress) return
        var i = 0
        while (i + 1 < frame.size) {
            val sample = ((frame[i].toInt() and 0xFF) or (frame[i + 1].toInt() shl 8)).toShort().toInt()
            val boosted = (sample * MIC_GAIN).toInt().coerceIn(-32768, 32767)
            frame[i] = (boosted and 0xFF).toByte()
            frame[i + 1] = ((boosted shr 8) and 0xFF).toByte()
            i += 2
        }
    }

    fun noteSentFrame() {
        sentFrames += 1
        if (sentFrames == 1L) Log.i("VIDO_GROUP_MIC", "Đã gửi frame thoại nhóm đầu tiên")
    }

    fun close() {
        try { automaticGainControl?.release() } catch (_: Exception) {}
        automaticGainControl = null
        try {
            audioManager.isSpeakerphoneOn = true
            audioManager.mode = AudioManager.MODE_NORMAL
        } catch (_: Exception) {}
    }
}
