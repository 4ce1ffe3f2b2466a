/*
 * Clears the keep-screen-on window flag when the Compose effect is disposed; a null activity or
 * window makes dispose do nothing.
 */
package com.example.vidoclient.ui.screen

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

class KeepScreenOnDisposable(
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
