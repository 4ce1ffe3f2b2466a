/*
 * Sets the recording state from each emitted flag, but keeps it true while the recorder itself
 * reports recording. A false emission therefore cannot clear an active recording.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.runtime.MutableState

import com.example.vidoclient.record.StudentAudioRecorder

import kotlinx.coroutines.flow.FlowCollector

class RecordingStateCollector(
    private val studentAudioRecorder: StudentAudioRecorder,
    private val recording: MutableState<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        recording.value = value || studentAudioRecorder.isRecording
    }
}
