/*
 * Sends an "error" receipt carrying the current media error text to the session host on the
 * exercise port, retrying failed sends.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun sendErrorReceipt(
    key: String,
    session: SlideExerciseSessionManager.Session,
    exercise: SlideExerciseProtocol.Exercise,
    mediaError: MutableState<String?>
) {
    // Up to three attempts, stopping early once the session is no longer current
    repeat(3) { attempt ->
        if (!SlideExerciseSessionManager.isCurrent(key)) return
        try {
            // A null media error goes out as an empty string, and a successful send returns at
            // once so no further attempts run.
            SlideExerciseTransport.send(
                session.host,
                exercise.port,
                SlideExerciseTransport.receipt(exercise, "error", mediaError.value.orEmpty())
            )
            return
        } catch (_: Exception) {
            // Waits 700 ms only after the first two failures; a third failure ends the function
            // quietly without rethrowing.
            if (attempt < 2) delay(700)
        }
    }
}
