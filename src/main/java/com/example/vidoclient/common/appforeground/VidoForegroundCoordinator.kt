/*
 * Keeps a process-wide flag of whether the UI is resumed, set by onUiResumed and onUiPaused.
 * bringToFront uses it to decide whether to start the launch activity. @Volatile makes a write
 * from one thread visible to readers on others.
 */
package com.example.vidoclient.common.appforeground

import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * Tracks whether the UI is resumed and can bring the app's launch activity to the front.
 */
object VidoForegroundCoordinator {
    @Volatile
    private var activityResumed = false

    fun isUiResumed(): Boolean = activityResumed

    fun onUiResumed() {
        activityResumed = true
    }

    fun onUiPaused() {
        activityResumed = false
    }

    fun bringToFront(context: Context): Result {
        if (activityResumed) return Result.ALREADY_VISIBLE

        val appContext = context.applicationContext
        val launchIntent = appContext.packageManager.getLaunchIntentForPackage(appContext.packageName)
            ?: return Result.FAILED
        // NEW_TASK is needed to start an activity from the application context. CLEAR_TOP with
        // SINGLE_TOP reuses an existing instance instead of stacking a new one.
        launchIntent.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or
                Intent.FLAG_ACTIVITY_SINGLE_TOP or
                Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        return try {
            appContext.startActivity(launchIntent)
            // REQUESTED only means the start call did not throw, not that the UI has resumed.
            Result.REQUESTED
        } catch (e: Exception) {
            Log.w("VIDO_APP_FOREGROUND", "Unable to bring UI to front", e)
            Result.FAILED
        }
    }

    enum class Result {
        ALREADY_VISIBLE,
        REQUESTED,
        FAILED
    }
}
