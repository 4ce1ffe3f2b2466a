/*
 * On Compose effect disposal, removes the lifecycle observer, sets uiResumed to false and tells
 * the foreground service that the UI is no longer visible.
 */
package com.example.vidoclient.ui.screen

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.vidoclient.network.VidoClientForegroundService

class UiVisibilityDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val context: Context,
    private val uiResumed: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Removing the observer first means no lifecycle event it handles can arrive after the two
        // resets below.
        lifecycleOwner.lifecycle.removeObserver(observer)
        uiResumed.value = false
        // Passes the application context rather than the screen's own context.
        VidoClientForegroundService.notifyUiVisible(context.applicationContext, false)
    }
}
