/*
 * Names the five glyph values PLAY, PAUSE, STOP, VOLUME and MUTED, with no behavior attached.
 */
package com.example.vidoclient.tab.learning_material.slideexercise.richcontent

enum class AudioGlyph {
    PLAY,
    PAUSE,
    STOP,
    VOLUME,
    MUTED,
}
