package com.example.vidoclient.group.voice

import android.content.Context
import android.media.AudioManager
import android.media.AudioRecord
import android.media.audiofx.AutomaticGainControl
import android.util.Log
import com.example.vidoclient.talk_listen.TeachingAudioClient

/**
 * The microphone side of group voice, as TeachingAudioClient does it for teaching audio: the call
 * route (communication mode on the speaker), the recorder's automatic gain control, and the
 * software gain on each frame before it goes to the mixer.
 */
class GroupVoiceMicSupport(context: Context) {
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

    /** Boosts the frame in place with teaching audio's gain; a suppressed frame is not sent. */
    fun processMicrophoneFrame(recorder: AudioRecord, frame: ByteArray, suppress: Boolean) {
        if (!suppress) TeachingAudioClient.applyMicGainInPlace(frame, frame.size, TeachingAudioClient.MIC_GAIN)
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
