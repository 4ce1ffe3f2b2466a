/*
 * On Compose effect disposal, stops teacher discovery, then cancels local recording or playback
 * only when no teacher recording session is active.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.example.vidoclient.network.VidoTeacherDiscovery
import com.example.vidoclient.record.StudentAudioRecorder
import com.example.vidoclient.record.TeacherRecordingForegroundService

class TeacherDiscoveryDisposable(
    private val teacherDiscovery: VidoTeacherDiscovery,
    private val studentAudioRecorder: StudentAudioRecorder,
) : DisposableEffectResult {
    override fun dispose() {
        teacherDiscovery.stop()
        // An active foreground session keeps the recorder running after the screen goes away;
        // without one, either activity is cancelled.
        if (!TeacherRecordingForegroundService.isSessionActive() &&
            (studentAudioRecorder.isRecording || studentAudioRecorder.isPlayingBack)
        ) {
            studentAudioRecorder.cancelSilently()
        }
    }
}
