/*
 * Suspending wrapper that hands media preparation for a slide exercise session to
 * SlideExerciseMediaCache.
 */
package com.example.vidoclient.tab.learning_material.slideexercise

import android.content.Context

internal suspend fun prepareSlideExerciseMedia(context: Context, session: SlideExerciseSessionManager.Session) {
    SlideExerciseMediaCache.prepare(context, session)
}
