/*
 * Holds cleaned exercise HTML and the audio file names taken from it.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

internal data class SlideExerciseAudioContent(
    val html: String,
    val files: List<String>,
)
