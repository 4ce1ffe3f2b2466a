package com.example.vidoclient.ui.screen

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult

class UnregisterReceiverOnDispose(
    private val context: Context,
    private val receiver: BroadcastReceiver,
) : DisposableEffectResult {
    override fun dispose() {
        try {
            // unregisterReceiver throws for a receiver that is not registered; catching it makes a
            // repeated dispose a no-op.
            // Any exception here is swallowed, so dispose never throws, even when called twice.
            context.unregisterReceiver(receiver)
        } catch (_: Exception) {
            // The receiver may already be unregistered.
        }
    }
}
