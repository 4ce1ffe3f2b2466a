package com.example.vidoclient.tab.learning_material.slideexercise

import kotlinx.coroutines.delay

internal suspend fun sendShownReceipt(
    key: String,
    session: SlideExerciseSessionManager.Session,
    exercise: SlideExerciseProtocol.Exercise
) {
    // Up to three attempts, stopping early once the session is no longer current
    repeat(3) { attempt ->
        if (!SlideExerciseSessionManager.isCurrent(key)) return
        try {
            SlideExerciseTransport.send(session.host, exercise.port, SlideExerciseTransport.receipt(exercise, "shown"))
            return
        } catch (_: Exception) {
            // No pause after the third failure; that last exception is swallowed, so the caller
            // never learns the receipt failed.
            if (attempt < 2) delay(700)
        }
    }
}
