/*
 * Lazily builds one shared StudentAudioRecorder on the application context, using double-checked
 * locking, so every caller sees the same recording state.
 */
package com.example.vidoclient.record

import android.content.Context

object StudentRecordingStore {
    @Volatile
    private var instance: StudentAudioRecorder? = null

    fun get(context: Context): StudentAudioRecorder {
        return instance ?: synchronized(this) {
            instance ?: StudentAudioRecorder(context.applicationContext).also {
                instance = it
            }
        }
    }
}
