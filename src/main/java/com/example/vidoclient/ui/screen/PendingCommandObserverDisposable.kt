/*
 * Detaches the given lifecycle observer from its owner when the Compose effect is disposed, so it
 * gets no further lifecycle events once the screen leaves composition.
 */
package com.example.vidoclient.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class PendingCommandObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val pendingCommandObserver: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(pendingCommandObserver)
    }
}
