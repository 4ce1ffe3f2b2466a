/*
 * Stops the teaching audio client when the Compose effect that owns it is disposed.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import com.example.vidoclient.talk_listen.TeachingAudioClient

class TeachingAudioDisposable(
    private val teachingAudioClient: TeachingAudioClient,
) : DisposableEffectResult {
    override fun dispose() {
        teachingAudioClient.stop()
    }
}
